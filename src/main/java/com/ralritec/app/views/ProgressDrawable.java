/*
 * Circular progress ring whose intrinsic size is whatever setSizeParameters last stored, or 0 by 0
 * before it is called. The other setters only forward to CircularProgressDrawable. The parent view
 * is set as the callback in the constructor, so the ring's redraws invalidate that view.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * The spinning ring drawn by MaterialProgressBar, sized by the bar for its measured diameter.
 */
class ProgressDrawable extends CircularProgressDrawable {
	private int width;
	private int height;

	ProgressDrawable(Context context, View parent) {
		super(context);
		setCallback(parent);
	}

	public void setColorSchemes(int... colors) {
		setColorSchemeColors(colors);
	}

	public void setSizeParameters(int width, int height, int radius, int strokeWidth, int arrowWidth, int arrowHeight) {
		this.width = width;
		this.height = height;
		setCenterRadius(radius);
		setStrokeWidth(strokeWidth);
		setArrowDimensions(arrowWidth, arrowHeight);
	}

	public void setShowArrow(boolean show) {
		setArrowEnabled(show);
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}
}
