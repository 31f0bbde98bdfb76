/*
 * Dialog that previews another user for one course. newInstance packs the user's fields and the
 * course id into the arguments, and onCreateView rebuilds a User from them and fills the name,
 * level, course and avatar. Two buttons each dismiss the dialog and pass a route (start a
 * challenge, or open the profile) to registerListener. The view then requests the user's contest
 * stats for that course and fills the win/loss bar and counts when the reply arrives.
 */
package com.ralritec.app.ui.common.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.app.ui.play.PlayFragment;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.User;
import com.ralritec.core.web.GetContestStatsResult;
import com.ralritec.core.web.ParamMap;

import app.bundle.BundleBuilder;

public class ProfilePreviewDialog extends AppDialog {

	private User user;
	private ProgressBar ratioBar;
	private TextView winsView;
	private TextView losesView;

	/**
	 * Only the fields the preview displays are stored, so the User rebuilt in onCreateView carries
	 * just id, name, avatar, badge and level.
	 */
	public static ProfilePreviewDialog newInstance(User user, int courseId) {
		ProfilePreviewDialog fragment = new ProfilePreviewDialog();
		BundleBuilder builder = new BundleBuilder();
		builder.putInt("user_id", user.getId());
		builder.putString("user_name", user.getName());
		builder.putString("avatar_url", user.getAvatarUrl());
		builder.putString("badge", user.getBadge());
		builder.putInt("user_level", user.getLevel());
		builder.putInt("course_id", courseId);
		fragment.setArguments(builder.getBundle());
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.AppDialogAccentTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_profile_preview, container, false);

		AvatarDraweeView avatarView = rootView.findViewById(R.id.user_avatar);
		TextView nameView = rootView.findViewById(R.id.user_name);
		TextView levelView = rootView.findViewById(R.id.user_level);
		TextView courseView = rootView.findViewById(R.id.challenge_course);
		ratioBar = rootView.findViewById(R.id.profile_challenge_ratio);
		winsView = rootView.findViewById(R.id.profile_challenge_wins);
		losesView = rootView.findViewById(R.id.profile_challenge_loses);
		Button profileButton = rootView.findViewById(R.id.open_profile_button);
		Button startButton = rootView.findViewById(R.id.start_challenge_button);

		ThemeUtils.tintProgressBar(ratioBar);

		// The user is rebuilt from the arguments rather than held from newInstance, so the dialog
		// still works when the fragment is recreated from its saved arguments.
		Bundle args = getArguments();
		user = new User();
		user.setId(args.getInt("user_id"));
		user.setName(args.getString("user_name"));
		user.setAvatarUrl(args.getString("avatar_url"));
		user.setLevel(args.getInt("user_level"));
		user.setBadge(args.getString("badge"));
		int courseId = args.getInt("course_id");

		nameView.setText(BadgeUtils.getBadgedName(getContext(), user));
		levelView.setText(getString(R.string.profile_level_format, user.getLevel()));
		courseView.setText(getApp().getAdManager().findCourseInfo(courseId).getShortName());
		avatarView.setImageURI(user.getAvatarUrl());
		avatarView.setUser(user);

		startButton.setOnClickListener(v -> {
			dismiss();
			registerListener(PlayFragment.challengeRoute(user.getId(), courseId));
		});
		profileButton.setOnClickListener(v -> {
			dismiss();
			ProfileDestination route = ProfileDestination.create();
			route.withUser(user);
			registerListener(route);
		});

		getApp().getWebService().request(GetContestStatsResult.class, "Challenge/GetContestStats", ParamMap.create()
				.add("userId", user.getId())
				.add("courseId", courseId), result -> {

			// The reply can arrive after the dialog is paused or closed, so the views are touched
			// only while it is resumed. A failed request leaves the stats area untouched.
			if (!isResumed() || !result.isSuccessful()) {
				return;
			}
			// The bar's max is wins plus losses and its progress is wins, so the filled share is
			// the win ratio: 3 wins and 1 loss give max 4 and progress 3, a bar three quarters
			// full.
			ratioBar.setMax(result.getStats().getTotalLoses() + result.getStats().getTotalWins());
			ratioBar.setProgress(result.getStats().getTotalWins());
			winsView.setText(getString(R.string.profile_won_format, result.getStats().getTotalWins()));
			losesView.setText(getString(R.string.profile_lost_format, result.getStats().getTotalLoses()));
		});

		return rootView;
	}
}
