/*
 * Base for backgrounds that render as drawables. Subclasses build the full drawable and the
 * thumbnail, and each getter builds its drawable on first call and then returns the kept instance.
 */
package com.ralritec.app.views.postBackground;

import android.graphics.drawable.Drawable;

import com.ralritec.core.models.PostBackground;

public abstract class DrawableBackground extends PostBackground {

	public abstract Drawable createDrawable();

	public abstract Drawable createThumb();

	/**
	 * Marked transient so that Gson skips the cached drawables when it reads or writes the model.
	 */
	private transient Drawable drawable;

	private transient Drawable thumb;

	public Drawable getDrawable() {
		if (drawable == null) {
			drawable = createDrawable();
		}
		return drawable;
	}

	public Drawable getThumb() {
		if (thumb == null) {
			thumb = createThumb();
		}
		return thumb;
	}
}
