/*
 * An image background that only holds a full image URL and a preview URL. It builds no drawables
 * itself.
 */
package com.ralritec.app.views.postBackground;

import com.ralritec.core.models.PostBackground;

public class ImageBackground extends PostBackground {

	private String imageUrl;

	private String previewUrl;

	public ImageBackground() { }

	public String getImageUrl() {
		return imageUrl;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}
}
