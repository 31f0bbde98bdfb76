/*
 * Describes a ComposedTabFragment screen as a list of tab pages plus title, default tab and
 * toolbar flag. getArgs flattens these into the keys ComposedTabFragment.onCreate reads, saving
 * each page under its index, so the two must stay in step. Static factories assemble preset tab
 * sets, each tab getting its own Bundle from a fresh BundleBuilder.
 */
package com.ralritec.app.ui.common.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.TabFragment;
import com.ralritec.app.ui.common.ComposedTabFragment;
import com.ralritec.app.ui.follow.FollowersFragment;
import com.ralritec.app.ui.follow.PlaySelectionFragment;
import com.ralritec.app.ui.messenger.ConversationListFragment;
import com.ralritec.app.ui.messenger.LockedUserFragment;
import com.ralritec.app.ui.notifications.NotificationsFragment;
import com.ralritec.app.ui.play.PlaySearchFragment;
import com.ralritec.app.ui.social.LeaderboardFragment;
import com.ralritec.core.models.Profile;

import app.bundle.BundleBuilder;

import java.util.ArrayList;
import java.util.List;

public class TabbedDestination extends Destination {

    private String title;
    private int titleRes;
    /**
     * -1 means unset: the default_tab key is omitted and the fragment falls back to tab 0.
     */
    private int defaultTab = -1;
    private List<TabFragment.TabPage> tabs = new ArrayList<>();
    private boolean transitionEnabled;
    private boolean showBottomNavTabs = true;

    /**
     * Three LeaderboardFragment tabs titled following, local and global with modes 1, 2 and 0;
     * only the local tab also gets the user's name and country code.
     */
    public static TabbedDestination leaderboardTabs(Profile profile) {
        TabbedDestination tabs = new TabbedDestination();

        tabs.setShowBottomNavTabs(false);
        tabs.setTitleRes(R.string.page_title_leaderboard);

        TabFragment.TabPage following = TabFragment.TabPage.of(LeaderboardFragment.class);
        following.setNameRes(R.string.page_title_tab_following);
        BundleBuilder b = new BundleBuilder();
        b.putInt("user_id", profile.getId());
        b.putInt("mode", 1);
        following.setArgs(b.getBundle());
        tabs.addTab(following);

        TabFragment.TabPage local = TabFragment.TabPage.of(LeaderboardFragment.class);
        local.setNameRes(R.string.page_title_leaderboard_local);
        b = new BundleBuilder();
        b.putInt("user_id", profile.getId());
        b.putString("user_name", profile.getName());
        b.putString("country_code", profile.getCountryCode());
        b.putInt("mode", 2);
        local.setArgs(b.getBundle());
        tabs.addTab(local);

        TabFragment.TabPage global = TabFragment.TabPage.of(LeaderboardFragment.class);
        global.setNameRes(R.string.page_title_leaderboard_global);
        b = new BundleBuilder();
        b.putInt("user_id", profile.getId());
        b.putInt("mode", 0);
        global.setArgs(b.getBundle());

        tabs.addTab(global);

        return tabs;
    }

    /**
     * The second tab depends on hasUnlockedBadge when the destination is built, not when the
     * screen opens: unlocked users get the conversation list with the profile id and a fixed
     * mode_messenger value, others a LockedUserFragment with no arguments.
     */
    public static TabbedDestination notificationTabs(int profileId) {
        TabbedDestination tabs = new TabbedDestination();

        tabs.setShowBottomNavTabs(false);
        tabs.setTitleRes(R.string.page_title_notifications);

        TabFragment.TabPage activity = TabFragment.TabPage.of(NotificationsFragment.class);
        activity.setNameRes(R.string.page_title_activity);
        tabs.addTab(activity);

        if (App.getInstance().getUserManager().hasUnlockedBadge()) {
            TabFragment.TabPage message = TabFragment.TabPage.of(ConversationListFragment.class);
            message.setNameRes(R.string.page_title_messages);

            BundleBuilder b = new BundleBuilder();
            b.putInt("profile_id", profileId);
            b.putInt("mode_messenger", 889);

            message.setArgs(b.getBundle());
            tabs.addTab(message);
        } else {
            TabFragment.TabPage message = TabFragment.TabPage.of(LockedUserFragment.class);
            message.setNameRes(R.string.page_title_messages);
            tabs.addTab(message);
        }

        return tabs;
    }

    /**
     * courseId is unboxed by putInt, so it must not be null. Enabling the transition makes the
     * screen launch with FLAG_ACTIVITY_NO_HISTORY. Tabs: search, then the tabs titled followers
     * (mode 1) and following (mode 2).
     */
    public static TabbedDestination opponentSelectorTabs(Integer courseId) {
        TabbedDestination tabs = new TabbedDestination();

        tabs.setShowBottomNavTabs(false);
        tabs.setTitleRes(R.string.page_title_choose_opponent);
        tabs.ignoreTag("OpponentSelector");
        tabs.setTransitionEnabled(true);

        TabFragment.TabPage search = TabFragment.TabPage.of(PlaySearchFragment.class);
        search.setNameRes(R.string.page_title_challenge_search);
        BundleBuilder b = new BundleBuilder();
        b.putInt("course_id", courseId);
        search.setArgs(b.getBundle());
        tabs.addTab(search);

        TabFragment.TabPage follower = TabFragment.TabPage.of(PlaySelectionFragment.class);
        follower.setNameRes(R.string.page_title_tab_followers);
        b = new BundleBuilder();
        b.putInt("course_id", courseId);
        b.putInt("mode", 1);
        follower.setArgs(b.getBundle());
        tabs.addTab(follower);

        TabFragment.TabPage following = TabFragment.TabPage.of(PlaySelectionFragment.class);
        following.setNameRes(R.string.page_title_tab_following);
        b = new BundleBuilder();
        b.putInt("course_id", courseId);
        b.putInt("mode", 2);
        following.setArgs(b.getBundle());
        tabs.addTab(following);

        return tabs;
    }

    /**
     * Neither title nor bottom-nav flag is set, so getArgs writes no title key and
     * show_bottom_nav_tabs stays true; the fragment keeps whatever title it already has.
     */
    public static TabbedDestination followTabs(int profileId) {
        TabbedDestination tabs = new TabbedDestination();

        TabFragment.TabPage followers = TabFragment.TabPage.of(FollowersFragment.class);
        followers.setNameRes(R.string.page_title_tab_followers);
        BundleBuilder b = new BundleBuilder();
        b.putInt("profile_id", profileId);
        b.putInt("mode", 1);
        followers.setArgs(b.getBundle());
        tabs.addTab(followers);

        TabFragment.TabPage following = TabFragment.TabPage.of(FollowersFragment.class);
        following.setNameRes(R.string.page_title_tab_following);
        b = new BundleBuilder();
        b.putInt("profile_id", profileId);
        b.putInt("mode", 2);
        following.setArgs(b.getBundle());
        tabs.addTab(following);

        return tabs;
    }

    @Override
    public Bundle getArgs() {
        // A new Bundle per call. Example: title null, titleRes set, three tabs and defaultTab -1
        // give name_res, page_count=3, show_bottom_nav_tabs and pages at indexes 0 to 2, with no
        // default_tab.
        Bundle bundle = new Bundle();

        // A string title takes precedence over the resource; with neither, no title key is
        // written.
        if (title != null) {
            bundle.putString("name", title);
        } else if (titleRes > 0) {
            bundle.putInt("name_res", titleRes);
        }

        bundle.putInt("page_count", tabs.size());
        if (defaultTab != -1) {
            bundle.putInt("default_tab", defaultTab);
        }
        bundle.putBoolean("show_bottom_nav_tabs", showBottomNavTabs);

        for (int i = 0; i < tabs.size(); i++) {
            // saveTo with index i must match TabPage.fromBundle(args, i) in ComposedTabFragment.
            tabs.get(i).saveTo(bundle, i);
        }

        return bundle;
    }

    @Override
    public Class<?> getFragmentClass() {
        return ComposedTabFragment.class;
    }

    @Override
    public int getFlags() {
        // An enabled transition adds FLAG_ACTIVITY_NO_HISTORY, as in MatchDestination.
        return (transitionEnabled ? Intent.FLAG_ACTIVITY_NO_HISTORY : 0);
    }

    @Override
    public Bundle makeOptions(Activity fromActivity) {
        return null;
    }

    public TabbedDestination addTab(TabFragment.TabPage tab) {
        tabs.add(tab);
        return this;
    }

    public TabbedDestination applyArgsToTabs(Bundle args) {
        // Only tabs already added receive these args; tabs added afterwards do not.
        for (TabFragment.TabPage tab : tabs) {
            tab.withArgs(args);
        }
        return this;
    }

    public TabbedDestination setDefaultTab(int index) {
        // Not checked against the tab count; the index reaches the fragment as given.
        defaultTab = index;
        return this;
    }

    public TabbedDestination setTitleRes(int res) {
        // Clearing title lets the resource take effect in getArgs; setTitle does not clear
        // titleRes, but a set title wins there anyway.
        titleRes = res;
        title = null;
        return this;
    }

    public TabbedDestination setTitle(String str) {
        title = str;
        return this;
    }

    public TabbedDestination setTransitionEnabled(boolean enable) {
        transitionEnabled = enable;
        return this;
    }

    public TabbedDestination setShowBottomNavTabs(boolean show) {
        // False hides the toolbar in ComposedTabFragment, whose shouldShowToolbar returns this
        // flag.
        showBottomNavTabs = show;
        return this;
    }

    // The tag is accepted but not stored.
    private TabbedDestination ignoreTag(String tag) {
        return this;
    }
}
