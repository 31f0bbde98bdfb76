/*
 * Settings screen for the activity feed. It supplies its own layout and a list of setting items,
 * each pairing a view id from that layout with a key string, for the UserSettingsFragment base
 * class to work with. The title comes from a string resource set at creation, and the toolbar is
 * hidden.
 */
package com.ralritec.app.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralritec.R;

import java.util.List;

public class ActivityFeedSettingsFragment extends UserSettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_settings_feed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_feed, container, false);
    }

    @Override
    protected void addSettingItems(List<SettingItem> settings) {
        // Appends one item per feed category to the list passed in. Each key string is paired with
        // the switch id of that category in fragment_settings_feed.
        settings.add(new SettingItem(R.id.settings_feed_codes, "feedCodes"));
        settings.add(new SettingItem(R.id.settings_feed_questions, "feedPostQuestions"));
        settings.add(new SettingItem(R.id.settings_feed_answers, "feedPostAnswers"));
        settings.add(new SettingItem(R.id.settings_feed_challenges, "feedChallenges"));
        settings.add(new SettingItem(R.id.settings_feed_courses, "feedCourses"));
        settings.add(new SettingItem(R.id.settings_feed_lessons, "feedLessons"));
        settings.add(new SettingItem(R.id.settings_feed_achievements, "feedAchievements"));
        settings.add(new SettingItem(R.id.settings_feed_lesson_comments, "feedLessonComments"));
        settings.add(new SettingItem(R.id.settings_feed_code_comments, "feedCodeComments"));
        settings.add(new SettingItem(R.id.settings_feed_user_post, "feedUserPosts"));
    }

    @Override
    public boolean shouldShowToolbar() {
        // Returning false keeps the toolbar hidden for this screen.
        return false;
    }
}
