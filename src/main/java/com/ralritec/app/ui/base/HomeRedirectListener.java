package com.ralritec.app.ui.base;

import com.ralritec.app.ui.HomeActivity;

import d.b.a.d_2;

class HomeRedirectListener
		extends d_2.m {

	final ForumHost forumHost;

	HomeRedirectListener (
			ForumHost forumHost) {

		this.forumHost =
				forumHost;

	}

	/**
	 * Starts going back toward HomeActivity before passing on to the superclass handler.
	 */
	@Override
	public void e (
			d_2 showcaseView) {

		forumHost.setAllowedActivities (
				HomeActivity.class);

		super.e (
				showcaseView);

	}

}
