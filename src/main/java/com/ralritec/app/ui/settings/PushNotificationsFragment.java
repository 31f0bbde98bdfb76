/*
 * Lists the push notification settings for this page, pairing each view id in the notifications
 * layout with the string key of its setting. The fifteen items are handed to the
 * UserSettingsFragment base through addSettingItems, and onCreateView only inflates the layout.
 */
package com.ralritec.app.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralritec.R;

import java.util.List;

public class PushNotificationsFragment extends UserSettingsFragment {
    /**
     * Held in a public static field, unlike the other keys, which are string literals inside
     * addSettingItems.
     */
    public static String messengerKey = "pushMessenger";

    /**
     * Each entry links a view id to a setting key, and the list keeps the order in which the
     * entries are added here.
     */
    @Override
    protected void addSettingItems(List<SettingItem> items) {
        items.add(new SettingItem(R.id.settings_product_updates, "pushProduct"));
        items.add(new SettingItem(R.id.settings_profile_follow, "pushProfile"));
        items.add(new SettingItem(R.id.settings_profile_mentions, "pushMentions"));
        items.add(new SettingItem(R.id.settings_messages, messengerKey));
        items.add(new SettingItem(R.id.settings_challenge_invite, "pushChallengeInvite"));
        items.add(new SettingItem(R.id.settings_challenge_results, "pushChallengeResult"));
        items.add(new SettingItem(R.id.settings_code_upvotes, "pushCodeUpvotes"));
        items.add(new SettingItem(R.id.settings_code_comments, "pushCodeComments"));
        items.add(new SettingItem(R.id.settings_post_upvotes, "pushPostUpvotes"));
        items.add(new SettingItem(R.id.settings_post_replies, "pushPostReplies"));
        items.add(new SettingItem(R.id.settings_lesson_comments, "pushLessonComments"));
        items.add(new SettingItem(R.id.settings_comment_replies, "pushCommentReplies"));
        items.add(new SettingItem(R.id.settings_comment_upvotes, "pushCommentUpvotes"));
        items.add(new SettingItem(R.id.settings_user_post_comments, "pushUserPostComments"));
        items.add(new SettingItem(R.id.settings_user_post_votes, "pushUserPostVotes"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_settings_notifications);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_notifications, container, false);
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }
}
