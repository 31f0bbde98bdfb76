/*
 * Showcase listener: long-pressing the target makes the host go back until a HomeActivity is on
 * top, then the default long-click handling runs.
 */
package com.ralritec.app.ui.base;

import com.ralritec.app.ui.HomeActivity;

import com.getkeepsafe.taptargetview.TapTargetView;

class HomeRedirectListener
		extends TapTargetView.Listener {

	final ForumHost forumHost;

	HomeRedirectListener (
			ForumHost forumHost) {

		this.forumHost =
				forumHost;

	}

	@Override
	public void onTargetLongClick (
			TapTargetView showcaseView) {

		forumHost.setAllowedActivities (
				HomeActivity.class);

		super.onTargetLongClick (
				showcaseView);

	}

}
