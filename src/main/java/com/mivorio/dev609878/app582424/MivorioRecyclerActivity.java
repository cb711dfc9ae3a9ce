/*
 * Shows one list row per screen name, each labelled with that screen's title and starting the
 * screen when tapped. The base onCreate sets the dashboard layout and the app name as title before
 * the list is attached to the recycler view in that layout.
 */
package com.mivorio.dev609878.app582424;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen that lists the app's screens (R.array.activity_000_classes), each by its title; a
 * tap opens that screen.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.dashboard_main);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.app_name);
	}

	public String[] getDashboardActivityClassNames() {
		return getActivityClasses();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView recycler = findViewById(R.id.recycler);
		recycler.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		recycler.setAdapter(new ScreenAdapter(getDashboardActivityClassNames()));
	}

	/** Starts the screen with the given simple class name. */
	public void openScreen(String className) {
		// The name is resolved inside this package; a name with no such activity makes
		// startActivity throw ActivityNotFoundException.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + className));
	}

	final class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final String[] classNames;

		ScreenAdapter(String[] classNames) {
			this.classNames = classNames;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_row, parent, false);
			return new RecyclerView.ViewHolder(row) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The title is looked up by position in R.array.activity_000_classes, not by
			// className, so labels match rows as long as the adapter's names follow that array's
			// order.
			final String className = classNames[position];
			((TextView) holder.itemView).setText(MenuActionHandler.getTitle(MivorioRecyclerActivity.this, position));
			// Set on every bind, replacing the listener from the row's earlier position when the
			// view is recycled.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openScreen(className);
				}
			});
		}

		@Override
		public int getItemCount() {
			return classNames.length;
		}
	}
}
