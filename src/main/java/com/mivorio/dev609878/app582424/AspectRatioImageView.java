package com.mivorio.dev609878.app582424;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can resize one or both sides to follow the drawable's aspect ratio. It can also
 * cap its content size at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

   private final boolean useWidthRatio;
   private final boolean useHeightRatio;
   private final int ratioParentId;
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      // Load styled attributes
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // aspectMode is a bit set: 0x1 turns on width-based sizing, 0x2 height-based, and 3 turns
      // on both.
      useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x1) == 1;
      useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x2) == 2;
      // -1 means no ancestor cap, and onMeasure then skips the ancestor search.
      ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
      widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

      int currentWidthMode = MeasureSpec.getMode(widthMeasureSpec);
      int currentHeightMode = MeasureSpec.getMode(heightMeasureSpec);
      int currentWidth = MeasureSpec.getSize(widthMeasureSpec);
      int currentHeight = MeasureSpec.getSize(heightMeasureSpec);
      int paddingWidth = getPaddingLeft() + getPaddingRight();
      int paddingHeight = getPaddingTop() + getPaddingBottom();
      // Size left for content once padding is removed. It is a double so the ratio math below
      // keeps fractions.
      double adjustedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
      double adjustedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

      // If no parent ratio is specified, or if width and height ratios are both 1.0, skip any parent processing
      if (ratioParentId != -1 && (!(widthRatio == 1.0) || !(heightRatio == 1.0))) {
         // Walks upward and stops at the first ancestor whose id matches, even if that ancestor
         // has no layout params.
         for (View p = (View) getParent(); p != null; p = (View) p.getParent()) {
            // Only check identified parent
            if (p.getId() == ratioParentId) {

               // We've found the parent!
               ViewGroup.LayoutParams layoutParams = p.getLayoutParams();
               if (null != layoutParams) {

                  // A fixed positive layout size wins. MATCH_PARENT and WRAP_CONTENT are negative,
                  // so they fall back to the measured size, which is 0 before that ancestor is
                  // measured. Example: ancestor 400 wide, widthRatio 0.5, padding 20 gives a limit
                  // of 180.
                  double parentWidth = layoutParams.width > 0 ? layoutParams.width : p.getMeasuredWidth();
                  double adjustedWidthLimit = parentWidth * widthRatio - paddingWidth;

                  double parentHeight = layoutParams.height > 0 ? layoutParams.height : p.getMeasuredHeight();
                  double adjustedHeightLimit = parentHeight * heightRatio - paddingHeight;

                  // Adjust the width and height limits, if they are smaller than current
                  if (adjustedWidthLimit > 0.0 && adjustedWidth > adjustedWidthLimit) adjustedWidth = adjustedWidthLimit;
                  if (adjustedHeightLimit > 0.0 && adjustedHeight > adjustedHeightLimit) adjustedHeight = adjustedHeightLimit;
               }
               break;
            }
         }
      }

      // Get the current drawable
      Drawable d = this.getDrawable();

      if (null != d) {
         // Check for ratio adjustment
         if (useWidthRatio && useHeightRatio) {
            // Scale both dimensions to fit while keeping the drawable's aspect ratio
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();

            // Check for divide by zero
            if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0) {
               // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no natural
               // size, and those fall back to normal measuring.
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            // The smaller factor makes the drawable fit both sides. Example: a 200x100 drawable in
            // 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus padding. abs keeps the scale
            // positive when padding exceeds the spec size.
            double scale = Math.min(Math.abs(adjustedWidth / intrinsicWidth), Math.abs(adjustedHeight / intrinsicHeight));

            // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added back
            // because the spec covers the whole view.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
         } else if (useWidthRatio) {
            // Adjust the height to match the drawable's aspect ratio
            double intrinsicWidth = d.getIntrinsicWidth();

            // Check for divide by zero
            if (intrinsicWidth <= 0.0) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            // The width spec passes through unchanged, and the height is forced. Example: 320
            // content width with a 640x360 drawable gives 180 plus padding. This uses the spec
            // size whatever its mode.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                  (int) (adjustedWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5) + paddingHeight
                  , MeasureSpec.EXACTLY));
         } else if (useHeightRatio) {
            // Adjust the width to match the drawable's aspect ratio
            double intrinsicHeight = d.getIntrinsicHeight();

            // Check for divide by zero
            if (intrinsicHeight <= 0.0) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            // Mirror of the width case. Example: 180 content height with a 640x360 drawable gives
            // a width of 320 plus padding.
            super.onMeasure(MeasureSpec.makeMeasureSpec(
                  (int) (adjustedHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5) + paddingWidth,
                  MeasureSpec.EXACTLY), heightMeasureSpec);
         } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }

}
