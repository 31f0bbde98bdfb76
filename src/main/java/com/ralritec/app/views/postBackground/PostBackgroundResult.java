/*
 * Response of the post-backgrounds request. It carries the ServiceResult success state plus the
 * background list that the helper stores.
 */
package com.ralritec.app.views.postBackground;

import com.ralritec.core.models.PostBackground;
import com.ralritec.core.web.ServiceResult;

import java.util.List;

public class PostBackgroundResult extends ServiceResult {

	private List<PostBackground> backgrounds;

	public PostBackgroundResult() {
	}

	public List<PostBackground> getBackgrounds() {
		return backgrounds;
	}
}
