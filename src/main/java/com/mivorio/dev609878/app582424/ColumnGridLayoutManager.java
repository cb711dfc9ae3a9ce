/*
 * Grid layout manager that, on tablets, widens or keeps the column count so each column comes
 * closest to the width a phone column would have. On attach it keeps a weak reference to the
 * RecyclerView and recomputes the span count from the constructor's count. If the view has no
 * width yet, a one-shot global layout listener recomputes it after layout, starting from the last
 * span count set. On phones the count passes through unchanged.
 */
package com.mivorio.dev609878.app582424;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Mirrors the last value given to setSpanCount; the layout listener uses it as its starting
	 * count.
	 */
	protected int spanCount;
	/**
	 * Weak, so the manager does not keep the view alive; cleared on detach, after which
	 * calculateSpanCount returns its input unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
	/**
	 * The count from the constructor, used as the starting point on every attach.
	 */
	private int baseSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.baseSpanCount = spanCount;
	}

	/**
	 * Tries initialSpanCount up to initialSpanCount + 8 and keeps the count whose column width is
	 * closest to phone width / initialSpanCount, stopping once the difference starts to grow.
	 * Example: phone 400 and initial 2 give a target of 200; on a 1000-wide view 2→500 (diff 300),
	 * 3→333 (133), 4→250 (50), 5→200 (0), 6→166 (34, larger than 0, stop), so the result is 5.
	 */
	protected final int calculateSpanCount(int initialSpanCount) {
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return initialSpanCount;
		}
		// Zero width means the view has not been laid out yet, so the real count is computed later
		// by the listener.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
			return initialSpanCount;
		}

		Context context = recyclerView.getContext();
		int spanCnt;
		if (ThemeUtils.isTablet(context)) {
			int width = recyclerView.getWidth();
			spanCnt = initialSpanCount;
			int bestSpanCount = spanCnt;
			int bestWidthDiff = Integer.MAX_VALUE;
			int prevWidthDiff = bestWidthDiff;
			int testPhoneWidth = ThemeUtils.getPhoneWidth(context);
			int testColumnWidth = testPhoneWidth / spanCnt;
			for (int spanCountInc = 0; spanCountInc < 9; spanCountInc++) {
				spanCnt = initialSpanCount + spanCountInc;
				int columnWidth = width / spanCnt;
				int widthDiff = Math.abs(columnWidth - testColumnWidth);
				if (widthDiff < bestWidthDiff) {
					bestWidthDiff = widthDiff;
					bestSpanCount = spanCnt;
				} else if (widthDiff > prevWidthDiff) {
					break;
				}
				prevWidthDiff = widthDiff;
			}
			spanCnt = bestSpanCount;
		} else {
			spanCnt = initialSpanCount;
			int width = recyclerView.getWidth();
		}
		return spanCnt;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<>(view);
		setSpanCount(calculateSpanCount(baseSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Keeps the field in step with the superclass so the listener starts from the current
		// count.
		this.spanCount = spanCount;
	}

	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public final void onGlobalLayout() {
			// The listener removes itself first so it runs once; before Jelly Bean the removal
			// method has the older name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				ViewTreeObserver observer = recyclerView.getViewTreeObserver();
				observer.removeGlobalOnLayoutListener(this);
			} else {
				ViewTreeObserver observer = recyclerView.getViewTreeObserver();
				observer.removeOnGlobalLayoutListener(this);
			}
			final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			// Recomputes from the outer manager's current spanCount and sets the result on the
			// view's layout manager.
			layoutManager.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
