/*
 * A solid-colour post background whose colour is a hex string parsed with Color.parseColor. The
 * full drawable is a plain ColorDrawable, and the thumbnail is a one-colour gradient with rounded
 * corners.
 */
package com.ralritec.app.views.postBackground;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class ColorBackground extends DrawableBackground {

	/**
	 * The shared default has no setter, so the static block below writes its colour field
	 * directly.
	 */
	public static final ColorBackground DEFAULT = new ColorBackground();

	static {
		ColorBackground defaultBackground = DEFAULT;
		defaultBackground.color = "#ffffff";
	}

	private String color;

	@Override
	public Drawable createDrawable() {
		return new ColorDrawable(Color.parseColor(getColor()));
	}

	@Override
	public Drawable createThumb() {
		final int color = Color.parseColor(getColor());
		// The gradient uses two equal stops, so it paints a flat colour while still allowing a
		// corner radius.
		int[] colors = new int[] { color, color };
		final GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		drawable.setCornerRadius(10f);
		return drawable;
	}

	public String getColor() {
		return color;
	}
}
