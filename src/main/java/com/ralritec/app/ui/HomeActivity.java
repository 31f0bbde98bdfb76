package com.ralritec.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.navigation.TabbedDestination;
import com.ralritec.app.ui.learn.StoreFragment;
import com.ralritec.app.ui.notifications.DeepLinkHandler;
import com.ralritec.app.ui.notifications.NotificationsController;
import com.ralritec.core.models.AppUnlockLevel;

/**
 * The home screen: one root fragment per tab of the bottom navigation, in R.id.container. Tab
 * indices are fixed (0 learn, 1 play, 2 feed, 3 code, 4 discuss) and are what the "page" extra,
 * openStartTab and the deep links use. Screens opened from a tab run in their own activity, so a
 * tab holds only its root fragment.
 */
public class HomeActivity extends BaseActivity implements NotificationsController.BadgeListener {

    /**
     * The tabs' root fragments, by class name as in navigation graphs: a tab's screen is created
     * only when the tab is first shown.
     */
    private static final String[] TAB_FRAGMENTS = {
            "com.ralritec.app.ui.learn.LearnFragment",
            "com.ralritec.app.ui.play.OnePlayFragment",
            "com.ralritec.app.ui.feed.FeedFragment",
            "com.ralritec.app.ui.playground.CodesFragment",
            "com.ralritec.app.ui.discussion.DiscussionFragment"
    };

    private static final int[] TAB_TITLES = {
            R.string.page_title_learn,
            R.string.page_title_play,
            R.string.page_title_home,
            R.string.page_title_code,
            R.string.page_title_discuss
    };

    private static final int[] TAB_ICONS = {
            R.drawable.ic_tab_learn,
            R.drawable.ic_tab_play,
            R.drawable.ic_tab_home,
            R.drawable.ic_tab_code,
            R.drawable.ic_tab_discuss
    };

    /**
     * The feature each tab needs unlocked, or null when the tab is always open.
     */
    private static final AppUnlockLevel[] TAB_LEVELS = {
            null,
            AppUnlockLevel.PLAY_CHALLENGES,
            null,
            AppUnlockLevel.CODE_PLAYGROUND,
            null
    };

    private static final int DEFAULT_TAB = 2;

    public final TabNavigator navigator = new TabNavigator();

    private Toolbar toolbar;
    private BottomNavigationView bottomNavigation;
    private MenuItem notificationsItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        getApp().setHomeActivity(this);
        getApp().getNotifications().setBadgeListener(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        Menu menu = bottomNavigation.getMenu();
        for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
            menu.add(Menu.NONE, i, i, TAB_TITLES[i]).setIcon(TAB_ICONS[i]);
        }
        bottomNavigation.setOnNavigationItemSelectedListener(this::onTabSelected);
        bottomNavigation.setOnNavigationItemReselectedListener(item -> scrollTabToTop());

        // After recreation the fragment manager still holds the tabs; only the selection is
        // restored.
        int tab = savedInstanceState != null
                ? savedInstanceState.getInt("current_tab", DEFAULT_TAB)
                : getIntent().getIntExtra("page", DEFAULT_TAB);
        navigator.showTab(validTab(tab));
        updateUnlockStates();

        if (savedInstanceState == null) {
            handleStoredIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra("page")) {
            openStartTab(validTab(intent.getIntExtra("page", DEFAULT_TAB)));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_tab", navigator.getCurrentTab());
    }

    @Override
    protected void onDestroy() {
        if (getApp().getHomeActivity() == this) {
            getApp().setHomeActivity(null);
            getApp().getNotifications().setBadgeListener(null);
        }
        super.onDestroy();
    }

    /**
     * The learn hub is offered on the learn tab; notifications, with the unseen count, on every
     * tab.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        menu.findItem(R.id.action_store).setVisible(navigator.getCurrentTab() == 0);
        notificationsItem = menu.findItem(R.id.action_notifications);
        onBadgeCountChanged(getApp().getNotifications().getBadgeCount());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_store) {
            openFragment(StoreFragment.class);
            return true;
        }
        if (item.getItemId() == R.id.action_notifications) {
            navigateTo(TabbedDestination.notificationTabs(getApp().getUserManager().getProfile().getId()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBadgeCountChanged(int count) {
        if (notificationsItem != null) {
            notificationsItem.setTitle(getString(R.string.page_title_notifications) + (count > 0 ? " " + count : ""));
        }
    }

    /**
     * A link the launcher stored before the home screen existed is opened now, on top of it.
     */
    private void handleStoredIntent() {
        Intent intent = getApp().getDataStore().remove(Intent.class);
        if (intent != null) {
            new DeepLinkHandler(this).handleIntent(intent);
        }
    }

    private boolean onTabSelected(MenuItem item) {
        int tab = item.getItemId();
        if (!isTabUnlocked(tab)) {
            showLockedToast();
            return false;
        }
        navigator.showTab(tab);
        return true;
    }

    private static int validTab(int tab) {
        return tab >= 0 && tab < TAB_FRAGMENTS.length ? tab : DEFAULT_TAB;
    }

    private boolean isTabUnlocked(int tab) {
        AppUnlockLevel level = TAB_LEVELS[tab];
        return level == null || getApp().getLessonProgressManager().isLevelUnlocked(level);
    }

    private void scrollTabToTop() {
        Fragment fragment = navigator.getCurrentFragment();
        if (fragment instanceof AppFragment) {
            ((AppFragment) fragment).scrollToTop();
        }
    }

    /**
     * Switches to the tab without touching its content.
     */
    public void selectStartTab(int tab) {
        if (bottomNavigation.getSelectedItemId() != tab) {
            bottomNavigation.setSelectedItemId(tab);
        }
    }

    /**
     * Switches to the tab and brings its content back to the top, as opening it fresh would.
     */
    public void openStartTab(int tab) {
        selectStartTab(tab);
        if (navigator.getCurrentTab() == tab) {
            scrollTabToTop();
        }
    }

    @Override
    public void selectTab(int tabIndex) {
        selectStartTab(validTab(tabIndex));
    }

    /**
     * Locked tabs keep their place in the bar but only show the locked message when tapped. A tab
     * that became locked while shown falls back to the feed.
     */
    public void updateUnlockStates() {
        for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
            MenuItem item = bottomNavigation.getMenu().findItem(i);
            if (item != null) {
                item.getIcon().mutate().setAlpha(isTabUnlocked(i) ? 255 : 97);
            }
        }
        if (!isTabUnlocked(navigator.getCurrentTab())) {
            selectStartTab(DEFAULT_TAB);
        }
    }

    /**
     * Drops every tab fragment, and with it the view models they own, then builds the current tab
     * again, so content that depends on the subscription is loaded anew.
     */
    public void clearFragmentViewModels() {
        navigator.reset();
    }

    /**
     * Nested fragments of the tabs report their page like top-level screens do.
     */
    public void trackFragment(Fragment childFragment) {
        if (childFragment instanceof AppFragment) {
            trackScreen(((AppFragment) childFragment).getPageName());
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Home is where every "go back until" chain ends, so it never goes back itself.
     */
    @Override
    protected boolean isRedirectAllowed() {
        return false;
    }

    @Override
    public void showNavigation() {
        super.showNavigation();
        bottomNavigation.setVisibility(android.view.View.VISIBLE);
    }

    @Override
    public void hideNavigation() {
        super.hideNavigation();
        bottomNavigation.setVisibility(android.view.View.GONE);
    }

    /**
     * Keeps one root fragment per tab in the activity's fragment manager, tagged by tab index. The
     * shown tab is attached; the others stay detached so their state survives switching.
     */
    public class TabNavigator {
        private int currentTab = -1;

        public int getCurrentTab() {
            return currentTab;
        }

        /**
         * Fragments in the current tab: its root, plus any pushed on the activity's back stack.
         */
        public int getStackDepth() {
            return currentTab == -1 ? 0 : 1 + getSupportFragmentManager().getBackStackEntryCount();
        }

        Fragment getCurrentFragment() {
            return currentTab == -1 ? null : getSupportFragmentManager().findFragmentByTag(tag(currentTab));
        }

        void showTab(int tab) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
                Fragment fragment = manager.findFragmentByTag(tag(i));
                if (i != tab && fragment != null && !fragment.isDetached()) {
                    transaction.detach(fragment);
                }
            }
            Fragment fragment = manager.findFragmentByTag(tag(tab));
            if (fragment == null) {
                transaction.add(R.id.container, createTabFragment(tab), tag(tab));
            } else if (fragment.isDetached()) {
                transaction.attach(fragment);
            }
            transaction.commitNowAllowingStateLoss();
            currentTab = tab;
            bottomNavigation.getMenu().findItem(tab).setChecked(true);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(TAB_TITLES[tab]);
            }
            invalidateOptionsMenu();
        }

        void reset() {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
                Fragment fragment = manager.findFragmentByTag(tag(i));
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            transaction.commitNowAllowingStateLoss();
            showTab(currentTab == -1 ? DEFAULT_TAB : currentTab);
        }

        private String tag(int tab) {
            return "home_tab_" + tab;
        }

        private Fragment createTabFragment(int tab) {
            try {
                return (Fragment) Class.forName(TAB_FRAGMENTS[tab]).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create tab " + tab, e);
            }
        }
    }
}
