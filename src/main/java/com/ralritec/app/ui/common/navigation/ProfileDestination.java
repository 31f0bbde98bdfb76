/*
 * Describes the ProfileFragment screen. Chained with-methods write profile fields into one Bundle
 * owned by the destination, and an optional shared view is tagged and later searched for an avatar
 * to animate into the profile.
 */
package com.ralritec.app.ui.common.navigation;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

import com.ralritec.R;
import com.ralritec.app.ui.profile.ProfileFragment;
import com.ralritec.core.models.IUserItem;
import com.ralritec.core.models.User;

public class ProfileDestination extends Destination {

    /**
     * Created up front, so getArgs never returns null.
     */
    private Bundle args = new Bundle();
    private View sharedView;

    private ProfileDestination() {
    }

    public static ProfileDestination create() {
        return new ProfileDestination();
    }

    @Override
    public Bundle getArgs() {
        return args;
    }

    @Override
    public Class<?> getFragmentClass() {
        return ProfileFragment.class;
    }

    @Override
    public Bundle makeOptions(Activity fromActivity) {
        // Avatar ids are tried in the order profile, user, feed, post, and the first found is
        // animated under the name profile_avatar; with no shared view or no match the options are
        // null and the screen opens without a transition.
        if (sharedView != null) {
            View v = sharedView.findViewById(R.id.profile_avatar);
            if (v == null) {
                v = sharedView.findViewById(R.id.user_avatar);
            }
            if (v == null) {
                v = sharedView.findViewById(R.id.feed_avatar);
            }
            if (v == null) {
                v = sharedView.findViewById(R.id.post_avatar);
            }
            if (v != null) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(fromActivity, v, "profile_avatar").toBundle();
            }
        }
        return null;
    }

    public ProfileDestination withPage(int pageRes) {
        args.putInt("page", pageRes);
        return this;
    }

    public ProfileDestination withId(int profileId) {
        // Shares the id key with withUserData, so whichever runs last decides the id.
        args.putInt("id", profileId);
        return this;
    }

    /**
     * Overwrites any earlier values for these four keys; null strings are stored as null.
     */
    public ProfileDestination withUserData(int profileId, String profileName, String profileAvatar, String profileBadge) {
        args.putInt("id", profileId);
        args.putString("name", profileName);
        args.putString("avatar_url", profileAvatar);
        args.putString("badge", profileBadge);
        return this;
    }

    public ProfileDestination withUserItem(IUserItem userItem) {
        withUserData(userItem.getUserId(), userItem.getUserName(), userItem.getAvatarUrl(), userItem.getBadge());
        return this;
    }


    public ProfileDestination withUser(User user) {
        withUserData(user.getId(), user.getName(), user.getAvatarUrl(), user.getBadge());
        return this;
    }

    public ProfileDestination withSharedView(View sharedView) {
        this.sharedView = sharedView;

        // setTransitionName exists only from Lollipop on; earlier versions still search for the
        // avatar in makeOptions.
        if (sharedView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sharedView.setTransitionName("profile_avatar");
        }

        return this;
    }
}
