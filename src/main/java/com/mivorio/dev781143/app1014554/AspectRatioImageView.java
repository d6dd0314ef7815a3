/*
 * Sizes an ImageView so that it keeps its drawable's proportions inside the space the layout
 * offers. The constructor reads the XML attributes once: the fitToDrawable bits, an optional
 * ancestor view id, and width and height ratios. onMeasure may first shrink the available content
 * box to a fraction of that ancestor's size. It then derives one or both dimensions from the
 * drawable's intrinsic aspect ratio and passes EXACTLY measure specs on to ImageView.onMeasure.
 */
package com.mivorio.dev781143.app1014554;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Set from bit 1 of fitToDrawable; when true, the height follows the available width.
	 */
	private final boolean matchWidth;
	/**
	 * Set from bit 2 of fitToDrawable; when true, the width follows the available height.
	 */
	private final boolean matchHeight;
	/**
	 * A value of -1 means no ancestor was given, and the ancestor limit in onMeasure is skipped.
	 */
	private final int parentViewId;
	/**
	 * This is a fraction of the ancestor's size. The ancestor lookup runs only if this ratio or
	 * heightRatio differs from 1, so with both at the default of 1 it is skipped even when
	 * parentViewId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;


	public AspectRatioImageView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray values =
			context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Flag 1 matches the width to the drawable, flag 2 the height
		matchWidth = ((values.getInt(R.styleable.AspectRatioImageView_fitToDrawable, 0) & 0x1) == 1);
		// A fitToDrawable value of 3 sets both bits and takes the fit-inside branch of onMeasure.
		matchHeight = ((values.getInt(R.styleable.AspectRatioImageView_fitToDrawable, 0) & 0x2) == 2);
		parentViewId = values.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
		widthRatio = values.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = values.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// The TypedArray is recycled only after every attribute has been read into the final
		// fields.
		values.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int hpadding = getPaddingLeft() + getPaddingRight();
		final int vpadding = getPaddingTop() + getPaddingBottom();
		// The content box is the spec size minus padding, and the spec mode is not checked. An
		// UNSPECIFIED spec may carry size 0, which gives a negative box.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

		if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Walk up the view tree to find parent
			ViewParent viewParent = this.getParent();
			View parentView = null;
			do {
				// The walk ends without a match once the parent is no longer a View, such as at
				// the top of the tree.
				if (!(viewParent instanceof View)) {
					break;
				}
				parentView = (View)viewParent;
				if (parentView.getId() == parentViewId) {
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout size is used when it is positive; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the measured size.
						// Example: width 400, ratio 0.5 and hpadding 20 give 180, which caps a
						// maxWidth of 300 down to 180.
						double parentWidth = (layoutParams.width > 0? layoutParams.width : parentView.getMeasuredWidth());
						parentWidth = parentWidth * widthRatio - hpadding;
						double parentHeight = (layoutParams.height > 0? layoutParams.height : parentView.getMeasuredHeight());
						parentHeight = parentHeight * heightRatio - vpadding;
						// The limit only tightens the box. A non-positive result, such as from an
						// ancestor not yet measured, leaves maxWidth unchanged.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}
					// The search stops at the first ancestor with the matching id, even when its
					// layout params are null.
					break;
				}
				viewParent = parentView.getParent();
			} while (true);
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale makes the drawable fit both ways. Example: a 300x300 box
					// and a 100x50 drawable give scaleX 3 and scaleY 6, so the view measures
					// 300x150 plus padding; the +0.5 rounds to the nearest pixel.
					double scaleX = Math.abs(maxWidth / intrinsicWidth);
					double scaleY = Math.abs(maxHeight / intrinsicHeight);

					double minScale = Math.min(scaleX, scaleY);
					
					widthSize = (int)((minScale * intrinsicWidth) + 0.5) + hpadding;
					heightSize = (int)((minScale * intrinsicHeight) + 0.5) + vpadding;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					// Drawables that report no intrinsic size, meaning -1, are measured normally.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchWidth){
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// The width spec passes through unchanged. Example: maxWidth 200 and a 400x300
					// drawable give a height of 150 plus vpadding.
					heightSize = (int)(0.5 + maxWidth * intrinsicHeight / intrinsicWidth) + vpadding;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (matchHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// This mirrors the matchWidth case: maxHeight 150 and a 400x300 drawable give
					// a width of 200 plus hpadding.
					widthSize = (int)(0.5 + maxHeight * intrinsicWidth / intrinsicHeight) + hpadding;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
