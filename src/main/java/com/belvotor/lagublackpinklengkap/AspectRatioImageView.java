package com.belvotor.lagublackpinklengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * AspectRatioImageView class derived from ImageView which keeps the aspect ratio of its drawable
 * when sizing itself from the available width and/or height. The image size is also constrained
 * by a given parent view size.
 */
public class AspectRatioImageView extends ImageView {

  private final double heightRatio;
  private final double  widthRatio;

  private final int     parentViewId;

  private final boolean heightFromWidth;
  private final boolean widthFromHeight;

  /**
   * Constructor
   * 
   * @param context              Context
   * @param attrs                AttributeSet
   */
  public AspectRatioImageView(Context context, AttributeSet attrs) {

    this(context, attrs, 0);
  }

  /**
   * Constructor
   * 
   * @param context              Context
   * @param attrs                AttributeSet
   * @param defStyle             default style
   */
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);

    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // Mode flags: bit 1 = height from width, bit 2 = width from height
    this.heightFromWidth = (ta.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01;
    this.widthFromHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02;

    // -1 means no parent view constraint, and onMeasure then skips the ancestor search.
    this.parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);

    // Both ratios default to 1. When both are 1 the ancestor search is skipped even if a parent id
    // is set.
    this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

    ta.recycle();
  }

  @SuppressWarnings("null")
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    double maxWidth, maxHeight;

    int paddingLeftRight = this.getPaddingLeft() + this.getPaddingRight();
    int paddingTopBottom = this.getPaddingTop() + this.getPaddingBottom();

    // The content box is the spec size minus padding. Padding is added back whenever an EXACTLY
    // spec is built below.
    maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeftRight;
    maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTopBottom;

    // If a parent view was set and at least one ratio is not 1, adjust maxWidth
    // and/or maxHeight based on the parent view dimensions
    if (this.parentViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
      double parentWidth = 0, parentHeight = 0;
      View parentView = getParent() instanceof View ? (View) getParent() : null;
      // Walks up the ancestors, up to the first one that is not a View (the window's root), and
      // stops at the first id match. If nothing matches, the limits stay unchanged.
      while (parentView != null) {
        if (parentView.getId() == this.parentViewId) {
          ViewGroup.LayoutParams params = parentView.getLayoutParams();
          if (params != null) {
            // A fixed layout size (> 0) wins over the measured size. MATCH_PARENT and WRAP_CONTENT
            // are negative, so the measured size is used instead. Example: width 400, ratio 0.5,
            // padding 20 gives 180.
            if (params.width > 0) {
              parentWidth = params.width * this.widthRatio - paddingLeftRight;
            } else {
              parentWidth = parentView.getMeasuredWidth() * this.widthRatio - paddingLeftRight;
            }
            if (params.height > 0) {
              parentHeight = params.height * this.heightRatio - paddingTopBottom;
            } else {
              parentHeight = parentView.getMeasuredHeight() * this.heightRatio
                  - paddingTopBottom;
            }
            // Non-positive results are ignored, and the parent can only shrink the limits, never
            // widen them.
            if (parentWidth > 0 && maxWidth > parentWidth) {
              maxWidth = parentWidth;
            }
            if (parentHeight > 0 && maxHeight > parentHeight) {
              maxHeight = parentHeight;
            }
          }
          break;
        }
        parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
      }
    }

    Drawable d = getDrawable();

    if (d != null) {
      // Both flags set: scale uniformly so the image fits both limits. Example: intrinsic 200x100
      // with max 300x120 gives min(1.5, 1.2) = 1.2, so 240x120. Adding .5 rounds to the nearest
      // pixel.
      if (this.heightFromWidth && this.widthFromHeight) {
        int intrinsicWidth = d.getIntrinsicWidth();
        int intrinsicHeight = d.getIntrinsicHeight();
        // Drawables without an intrinsic size (reporting -1 or 0) fall back to default measuring.
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
          double newWidth;
          double newHeight;
          double whRatio;
          whRatio = Math.abs(maxWidth / intrinsicWidth);
          whRatio = Math.min(whRatio, Math.abs(maxHeight / intrinsicHeight));
          newWidth = whRatio * intrinsicWidth;
          newHeight = whRatio * intrinsicHeight;
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (newWidth + .5) + paddingLeftRight,
                  MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) (newHeight + .5) + paddingTopBottom,
                  MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // Height follows the width limit. Example: maxWidth 300 and intrinsic 200x100 give 150.
        // The width spec is passed on unchanged.
        if (this.heightFromWidth) {
          double newWidth, newHeight;
          int w = d.getIntrinsicWidth();
          // Get the actual drawable's dimensions
          if (w > 0) {
            int h = d.getIntrinsicHeight();
            newWidth = maxWidth;
            newHeight = newWidth * h / w;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (newHeight + .5)
                + paddingTopBottom, MeasureSpec.EXACTLY));
          } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }
        } else if (this.widthFromHeight) {
          double newWidth, newHeight;
          int h = d.getIntrinsicHeight();
          // Get the actual drawable dimensions
          if (h > 0) {
            int w = d.getIntrinsicWidth();
            newHeight = maxHeight;
            newWidth = newHeight * w / h;
            super.onMeasure(
                MeasureSpec.makeMeasureSpec((int) (newWidth + .5) + paddingLeftRight,
                    MeasureSpec.EXACTLY),
                heightMeasureSpec);
          } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
