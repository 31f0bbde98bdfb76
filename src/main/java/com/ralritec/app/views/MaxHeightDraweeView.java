/*
 * Fresco drawee view that caps its measured size at the view's maximum height and width. It first
 * applies the aspect ratio to the incoming specs to learn the size it would take. If that size is
 * over a positive limit, that dimension is replaced with an exact spec at the limit before normal
 * measuring.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.AspectRatioMeasure;
import com.facebook.drawee.view.SimpleDraweeView;

public class MaxHeightDraweeView extends SimpleDraweeView {
	/**
	 * Reused on every measure pass to avoid allocating a spec each time.
	 */
	private final AspectRatioMeasure.Spec measureSpec = new AspectRatioMeasure.Spec();

	public MaxHeightDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureSpec.width = widthMeasureSpec;
		measureSpec.height = heightMeasureSpec;

		AspectRatioMeasure.updateMeasureSpec(measureSpec, getAspectRatio(), getLayoutParams(), getPaddingLeft() + getPaddingRight(),
				getPaddingTop() + getPaddingBottom());

		int width = MeasureSpec.getSize(measureSpec.width);
		int height = MeasureSpec.getSize(measureSpec.height);

		int maxHeight = this.getMaxHeight();
		// ImageView's default maximum is Integer.MAX_VALUE, so the cap only applies once a smaller
		// limit is set.
		if (maxHeight > 0 && height > maxHeight) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
		}
		int maxWidth = this.getMaxWidth();
		if (maxWidth > 0 && width > maxWidth) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
		}

		// Dimensions that are not capped keep the caller's original spec, not the aspect-adjusted
		// one.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
