/*
 * Shows a user's profile screen: a collapsing header with avatar, badge, country, level, follower
 * counts, bio and connected accounts, above a tabbed pager of that user's feed, codes, judge
 * tasks, posts, questions, answers, comments, courses and lessons. Some of these tabs appear only
 * when their levels are unlocked. The profile starts as a stub built from the fragment arguments,
 * or as the signed-in user's stored profile. A ProfileViewModel then delivers the loaded profile,
 * item counts and user details, and the observers write them into the header and the tab counters.
 * Follow changes are applied locally first and rolled back when the web request fails, and
 * registered ProfileListeners hear about each profile result.
 */
package com.ralritec.app.ui.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.theme.CountryFlags;
import com.ralritec.app.ui.accounts.ConnectedAccountsFragment;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.TabFragment;
import com.ralritec.app.ui.common.dialog.CommonDialogsKt;
import com.ralritec.app.ui.common.dialog.ReportDialog;
import com.ralritec.app.ui.common.dialog.ShareUtils;
import com.ralritec.app.ui.common.navigation.TabbedDestination;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.ToolbarProvider;
import com.ralritec.app.ui.common.widgets.ToolbarStyler;
import com.ralritec.app.ui.discussion.DiscussionFragment;
import com.ralritec.app.ui.feed.FeedFragment;
import com.ralritec.app.ui.follow.SearchFollowFragment;
import com.ralritec.app.ui.judge.ProfileJudgeTasksFragment;
import com.ralritec.app.ui.learn.AuthorLessonsFragment;
import com.ralritec.app.ui.messenger.MessagingFragment;
import com.ralritec.app.ui.playground.CodesFragment;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.app.ui.profile.bio.EditBioFragment;
import com.ralritec.app.ui.profile.comments.CommentsFragment;
import com.ralritec.app.ui.profile.connections.ConnectedAccountAdapter;
import com.ralritec.app.ui.profile.courses.ProfileCoursesFragment;
import com.ralritec.app.ui.profile.overview.OverviewFragment;
import com.ralritec.app.ui.settings.EditProfileFragment;
import com.ralritec.app.ui.settings.FeedbackFragment;
import com.ralritec.app.ui.settings.SettingsFragment;
import com.ralritec.app.ui.social.InviteFriendsFragment;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.ErrorView;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.ConnectedAccount;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.Result;
import com.ralritec.core.models.User;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;
import com.ralritec.core.web.profile.ProfileItemCounts;
import com.ralritec.core.web.profile.UserDetailsResponse;

import app.courses.ConnectionLiveData;
import app.courses.EventBus;
import app.courses.CurrentUser;
import app.bundle.BundleBuilder;
import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

/**
 * Acts as the click listener for its header views and as the ToolbarProvider for its collapsing
 * toolbar. The pager tabs come from TabFragment through a ProfileTabAdapter.
 */
public class ProfileFragment extends TabFragment implements View.OnClickListener, ToolbarProvider {

  /**
   * Id of the shown user, fixed in initArguments. A missing or non-positive id argument falls back
   * to the signed-in user's id.
   */
  private int profileId;
  /**
   * True once profile holds full data. It is set at start for the own profile and on each
   * successful view-model result, and it gates country, level, follow counts and the moderator
   * block action.
   */
  private boolean isLoaded;
  /**
   * True when the last bio passed to setBio was blank. An own profile then shows the add-bio
   * prompt, and tapping the about text opens the bio editor.
   */
  private boolean hasBio;
  /**
   * Last known network state, seeded in onCreate so that observeConnection reloads only on a real
   * change to connected.
   */
  private boolean isConnected;
  /**
   * Set by showError. Afterwards setBio leaves the about text alone and the options menu hides the
   * actions aimed at the other user.
   */
  private boolean hasError;
  /**
   * Tab index read from the "page" argument, 0 by default.
   */
  private int initialTab;

  /**
   * Profile drawn in the header. Each successful load replaces it wholesale, and toggleFollow
   * changes it in place.
   */
  private Profile profile;
  /**
   * Profile held in the app data store, read once in onCreate. When present, toggleFollow mirrors
   * the follow flag and follower count into it.
   */
  private Profile originalProfile;
  private ProfileViewModel viewModel;

  /**
   * Receivers of every profile result. They are added and removed only through addListener and
   * removeListener.
   */
  private List<CurrentUser.ProfileListener> listeners = new ArrayList<>();
  private ConnectedAccountAdapter connectedAccountsAdapter;

  private AppBarLayout appBarLayout;
  private Toolbar toolbar;
  private CollapsingToolbarLayout collapsingToolbar;
  private TabLayout tabLayout;
  private AppCompatButton followButton;
  private AvatarDraweeView avatarView;
  private ImageView countryFlagView;
  private TextView countryTextView;
  private TextView aboutTextView;
  private ImageButton manageBioButton;
  private View profileCircle;
  private TextView modBadgeView;
  private View followingContainer;
  private TextView followersTextView;
  private TextView followingTextView;
  private ErrorView errorView;
  private View loadingView;
  private RecyclerView accountsRecyclerView;

  /**
   * Builds the stub profile before any network data arrives. Example: arguments with id 42 and a
   * name give a stub with that id and the sanitized name, with isLoaded false. Arguments with no
   * id, or id 0, switch to the signed-in user's name, avatar and badge. Because the id then equals
   * the own id, the stub is replaced by the user manager's full profile and isLoaded becomes true.
   */
  protected void initArguments() {
    isLoaded = false;
    int userId = -1;
    int myUserId = getApp().getUserManager().getUserId();
    String name = null;
    String avatarUrl = null;
    String badge = null;
    initialTab = 0;

    Bundle args = getArguments();
    if (args != null) {
      userId = args.getInt("id", -1);
      name = args.getString("name");
      avatarUrl = args.getString("avatar_url");
      initialTab = args.getInt("page", initialTab);
      badge = args.getString("badge");
    }

    // Keeps the stub's name non-null when the argument is absent.
    if (name == null) {
      name = "";
    }

    if (userId <= 0) {
      userId = myUserId;
      name = getApp().getUserManager().getUserName();
      avatarUrl = getApp().getUserManager().getAvatarUrl();
      badge = getApp().getUserManager().getBadge();
    }

    profileId = userId;
    profile = new Profile();
    profile.setId(userId);
    profile.setName(StringUtils.sanitizeBidi(name));
    profile.setAvatarUrl(avatarUrl);
    profile.setBadge(badge);

    // Also covers an explicit id argument that equals the own id.
    if (userId == myUserId) {
      profile = getApp().getUserManager().getProfile();
      isLoaded = true;
    }
  }

  @Override
  protected int getInitialTab() {
    return this.initialTab;
  }

  @Override
  public void applyTopMargin(int topMargin) {
    super.applyTopMargin(topMargin);
    // Re-applies the collapsing-toolbar style once the base class has applied the new margin.
    ToolbarStyler.applyCollapsingToolbarStyle(collapsingToolbar, toolbar);
  }

  @Override
  public void refreshContent() {
    super.refreshContent();
    if (profile != null) {
      // Reloads the avatar on each content refresh. The null check covers refreshes before a
      // profile exists.
      avatarView.setImageURI(profile.getAvatarUrl());
    }
  }

  @Override
  protected TabPagerAdapter createPagerAdapter() {
    return new ProfileTabAdapter(getContext(), getChildFragmentManager());
  }

  /**
   * Fills the counts from cache as soon as the base class has built the tabs. setTabCount skips
   * positions that have no tab yet, so an earlier fill can leave tabs blank.
   */
  @Override
  protected void setupTabs() {
    super.setupTabs();
    loadItemCounts();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // initArguments must run first, because profileId is used below by the pages and the action
    // counter.
    initArguments();
    // Seeds the state that observeConnection compares against.
    isConnected = WebService.isNetworkAvailable(getContext());
    originalProfile = getApp().getDataStore().get(Profile.class);

    // Pages are added only on a fresh creation, never on recreation. This order is what
    // setItemCounts assumes: feed, codes, judges, posts, questions, answers, comments, courses,
    // lessons. Codes, judges and lessons are present only when their levels are unlocked.
    if (savedInstanceState == null) {
      TabFragment.TabPagerAdapter feedAdapter = getPagerAdapter();
      BundleBuilder feedArgs = new BundleBuilder();
      feedArgs.putInt("profile_id", profileId);
      feedAdapter.addPageWithIconAndArgs(
        R.string.page_title_profile_feed, R.drawable.tab_feed, FeedFragment.class,
        feedArgs.getBundle());

      // The codes tab exists only after the code playground level is unlocked.
      if (getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND)) {
        TabFragment.TabPagerAdapter codesAdapter = getPagerAdapter();
        BundleBuilder codesArgs = new BundleBuilder();
        codesArgs.putInt("profile_id", profileId);
        codesAdapter.addPageAtWithArgs(
          R.string.page_title_profile_codes, CodesFragment.class, codesArgs.getBundle());
      }

      // The judge tasks tab exists only after the code coach level is unlocked.
      if (getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_COACH)) {
        TabFragment.TabPagerAdapter judgesAdapter = getPagerAdapter();
        BundleBuilder judgesArgs = new BundleBuilder();
        judgesArgs.putInt("profile_id", profileId);
        judgesAdapter.addPageAtWithArgs(
          R.string.page_title_profile_judges, ProfileJudgeTasksFragment.class,
          judgesArgs.getBundle());
      }

      TabFragment.TabPagerAdapter postsAdapter = getPagerAdapter();
      BundleBuilder postsArgs = new BundleBuilder();
      postsArgs.putInt("profile_id", profileId);
      // Uses the same FeedFragment as the first page, with the posts-mode flag set.
      postsArgs.putBoolean("profile_posts_mode", true);
      postsAdapter.addPageAtWithArgs(
        R.string.page_title_profile_posts, FeedFragment.class, postsArgs.getBundle());

      TabFragment.TabPagerAdapter questionsAdapter = getPagerAdapter();
      BundleBuilder questionsArgs = new BundleBuilder();
      questionsArgs.putInt("profile_id", profileId);
      // The questions and answers pages both use DiscussionFragment and differ only in the initial
      // position value they pass, 5 here and 6 for answers.
      questionsArgs.putInt("arg_initial_position", 5);
      questionsAdapter.addPageAtWithArgs(
        R.string.page_title_profile_questions, DiscussionFragment.class, questionsArgs.getBundle());

      TabFragment.TabPagerAdapter answersAdapter = getPagerAdapter();
      BundleBuilder answersArgs = new BundleBuilder();
      answersArgs.putInt("profile_id", profileId);
      answersArgs.putInt("arg_initial_position", 6);
      answersAdapter.addPageAtWithArgs(
        R.string.page_title_profile_answers, DiscussionFragment.class, answersArgs.getBundle());

      TabFragment.TabPagerAdapter commentsAdapter = getPagerAdapter();
      BundleBuilder commentsArgs = new BundleBuilder();
      commentsArgs.putInt("profile_id", profileId);
      commentsAdapter.addPageAtWithArgs(
        R.string.page_title_profile_comments, CommentsFragment.class, commentsArgs.getBundle());

      TabFragment.TabPagerAdapter coursesAdapter = getPagerAdapter();
      BundleBuilder coursesArgs = new BundleBuilder();
      // The courses and lessons pages read the id under user_id, not profile_id.
      coursesArgs.putInt("user_id", profileId);
      coursesAdapter.addPageAtWithArgs(
        R.string.skills_certificates, ProfileCoursesFragment.class, coursesArgs.getBundle());

      if (getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.COMMUNITY_CHALLENGES)) {
        TabFragment.TabPagerAdapter lessonsAdapter = getPagerAdapter();
        BundleBuilder lessonsArgs = new BundleBuilder();
        lessonsArgs.putInt("user_id", profileId);
        // The lessons page is given an empty author name.
        lessonsArgs.putString("user_name", "");
        lessonsAdapter.addPageAtWithArgs(
          R.string.page_title_profile_lessons, AuthorLessonsFragment.class, lessonsArgs.getBundle());
      }
    }

    // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
    setHasOptionsMenu(true);
    // Counts each profile opening under the profile's id.
    getApp().getContentCache().recordCountedAction("open-profile", profileId);
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

    accountsRecyclerView = rootView.findViewById(R.id.profile_header_accounts_recycler_view);
    // Tapping a visible account opens its profile URL with an ACTION_VIEW intent, while a hidden
    // one opens the connected accounts screen. The lambda returns Unit because the adapter takes a
    // Kotlin function.
    connectedAccountsAdapter = new ConnectedAccountAdapter(true, item -> {
      if (item.isVisible()) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getProfileUrl())));
      } else {
        navigateToPage(ConnectedAccountsFragment.class);
      }
      return Unit.INSTANCE;
    });
    accountsRecyclerView.setAdapter(connectedAccountsAdapter);

    aboutTextView = rootView.findViewById(R.id.profile_header_about_text_view);
    manageBioButton = rootView.findViewById(R.id.manage_bio_button);
    manageBioButton.setOnClickListener(this);

    collapsingToolbar = rootView.findViewById(R.id.collapsing_toolbar_layout);
    toolbar = rootView.findViewById(R.id.toolbar);
    appBarLayout = rootView.findViewById(R.id.app_bar_layout);
    tabLayout = rootView.findViewById(R.id.tab_layout);
    followButton = rootView.findViewById(R.id.follow_button);
    avatarView = rootView.findViewById(R.id.profile_avatar);
    profileCircle = rootView.findViewById(R.id.profile_circle);
    modBadgeView = rootView.findViewById(R.id.profile_mod_badge);
    followingContainer = rootView.findViewById(R.id.profile_following_container);
    followersTextView = rootView.findViewById(R.id.profile_followers_textview);
    followingTextView = rootView.findViewById(R.id.profile_following_textview);
    followersTextView.setOnClickListener(this);
    followingTextView.setOnClickListener(this);
    countryFlagView = rootView.findViewById(R.id.profile_country_flag_image_view);
    countryTextView = rootView.findViewById(R.id.profile_country_text_view);

    // The avatar shows a borderless badge and hides its status for moderators. Tapping it goes
    // through onClick, which has no case for it.
    avatarView.setUseBorderlessBadge(true);
    avatarView.setHideStatusIfMod(true);
    avatarView.setOnClickListener(this);
    aboutTextView.setOnClickListener(this);
    followButton.setOnClickListener(this);

    errorView = rootView.findViewById(R.id.error_view);
    loadingView = rootView.findViewById(R.id.loading_view);
    // Stops the toolbar from restoring its own state. Its title always comes from updateHeader
    // through setTitle.
    toolbar.setSaveEnabled(false);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // The view model is keyed by profileId and by whether the profile is the signed-in user's own.
    // Every own-profile branch below follows from that flag.
    viewModel = ViewModelProviders.of(this,
      new ProfileViewModel.ProfileViewModelFactory(profileId,
        profileId == getApp().getUserManager().getUserId()))
      .get(ProfileViewModel.class);

    // Observers are attached before the first header update so that no emitted result is missed.
    observeViewModel();
    observeConnection();

    updateHeader();
    // For the own profile, cached bio, accounts and counts fill the header at once instead of
    // waiting for the network.
    if (viewModel.isOwnProfile()) {
      loadCachedDetails();
      loadItemCounts();
    }

    getApp().getEventsLogger().logEvent(viewModel.isOwnProfile() ? "open_own_profile" : "open_profile");
    // The base call comes last, after the view model exists, because onTabChanged and setupTabs
    // both use it.
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Switches to the blocked-user state. It hides the header details and tabs, then invalidates the
   * options menu so that onPrepareOptionsMenu hides the actions that require hasError to be false.
   * It is called on a fault 256 result and after the user confirms blocking.
   */
  private void showError() {
    hasError = true;
    errorView.showUserBlocked();
    errorView.setVisibility(View.VISIBLE);
    loadingView.setVisibility(View.GONE);
    tabLayout.setVisibility(View.GONE);
    followButton.setVisibility(View.GONE);
    countryTextView.setVisibility(View.GONE);
    countryFlagView.setVisibility(View.GONE);
    aboutTextView.setVisibility(View.GONE);
    followingContainer.setVisibility(View.GONE);
    accountsRecyclerView.setVisibility(View.GONE);
    getActivity().invalidateOptionsMenu();
  }

  /**
   * True only when the shown profile id is 1. It changes the follow-button label and hides the
   * message action.
   */
  private boolean isMessageMode() {
    return profileId == 1;
  }

  /**
   * Name, avatar and badge come from whatever profile is held, even a stub. Country, level, follow
   * counts and the follow button need isLoaded, and until then the button and counts stay hidden.
   */
  private void updateHeader() {
    setTitle(profile.getName());
    avatarView.setImageURI(profile.getAvatarUrl());
    avatarView.setUser(profile);
    updateBadge();
    if (isLoaded) {
      countryFlagView.setImageDrawable(
        CountryFlags.loadFlag(getContext(), profile.getCountryCode()));

      String countryName =
        CountryFlags.getCountryName(getContext(), profile.getCountryCode()).toUpperCase(
          Locale.ROOT);
      String levelText = String.format(
        getResources().getString(R.string.profile_level_lowercase_format), profile.getLevel());
      // An empty country name shows only the level and hides the flag.
      if (countryName.isEmpty()) {
        countryTextView.setText(levelText);
        countryFlagView.setVisibility(View.GONE);
      } else {
        // Non-Pro users see long names cut short. A 30-character name exceeds 28, so its first 23
        // characters are trimmed and an ellipsis is added, giving at most 26 characters.
        if (countryName.length() > 28 && !getApp().getUserManager().isProActive())
          countryName = countryName.substring(0, 23).trim() + "...";
        countryTextView.setText(String.format("%s \u2022 %s", countryName, levelText));
        countryFlagView.setVisibility(View.VISIBLE);
      }
      // The follow button is never shown on the own profile.
      followButton.setVisibility(viewModel.isOwnProfile() ? View.GONE : View.VISIBLE);
      // The count strings are parsed as HTML, so the format resources may carry markup around the
      // formatted number.
      followersTextView.setText(Html.fromHtml(getString(R.string.profile_followers_format,
        StringUtils.formatCount(profile.getFollowers()))));
      followingTextView.setText(Html.fromHtml(getString(R.string.profile_following_format,
        StringUtils.formatCount(profile.getFollowing()))));
      followingContainer.setVisibility(View.VISIBLE);
      // Refreshes the label and tint, because the loaded profile may have a different follow state
      // from the stub.
      updateFollowButton();
    } else {
      followButton.setVisibility(View.GONE);
      followingContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Uses the user manager's cached about data, so an own profile shows accounts, bio and the
   * manage-bio button before the network result arrives. A null cache leaves the header unchanged.
   */
  private void loadCachedDetails() {
    UserDetailsResponse details = getApp().getUserManager().getCachedAbout();
    if (details != null) {
      setConnectedAccounts(details.getConnectedAccounts());
      setBio(details.getBio());
      manageBioButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows cached counts only. Nothing happens when no counts are cached yet.
   */
  private void loadItemCounts() {
    ProfileItemCounts counts = getApp().getUserManager().getCachedCounts();
    if (counts != null) {
      setItemCounts(counts);
    }
  }

  /**
   * Maps each count onto the tab position that onCreate gave its page, shifting positions when the
   * codes or judges tabs are absent.
   */
  private void setItemCounts(ProfileItemCounts itemCounts) {
    // Tab positions match the page order built in onCreate.
    boolean hasCodes =
      getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND);
    boolean hasJudges =
      getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_COACH);
    // Example: with codes and judges unlocked, judgesIndex is 2 and postsIndex 3, giving questions
    // 4, answers 5, comments 6, courses 7 and lessons 8. With neither unlocked, posts is at 1 and
    // lessons at 6.
    int judgesIndex = hasCodes ? 2 : 1;
    int postsIndex = hasJudges ? judgesIndex + 1 : judgesIndex;
    if (hasCodes) setTabCount(1, itemCounts.getCodes());
    setTabCount(postsIndex, itemCounts.getPosts());
    if (hasJudges) setTabCount(judgesIndex, itemCounts.getSolutions());
    setTabCount(postsIndex + 1, itemCounts.getQuestions());
    setTabCount(postsIndex + 2, itemCounts.getAnswers());
    setTabCount(postsIndex + 4, itemCounts.getCourses());
    setTabCount(postsIndex + 3, itemCounts.getComments());
    // When the lessons tab is locked this position has no tab, and setTabCount does nothing.
    setTabCount(postsIndex + 5, itemCounts.getLessons());
  }

  /**
   * For an own profile with a blank bio, the about text shows an italic add-bio prompt. Otherwise
   * the bio is shown as is, or hidden when blank, unless the error state has already hidden it.
   */
  private void setBio(String bio) {
    hasBio = StringUtils.isBlank(bio);
    if (viewModel.isOwnProfile() && hasBio) {
      String addBio = getResources().getString(R.string.overview_about_add_bio);
      String html = getResources().getString(R.string.format_italic, addBio);
      aboutTextView.setText(Html.fromHtml(html));
      aboutTextView.setVisibility(View.VISIBLE);
    } else if (!hasError) {
      aboutTextView.setText(bio);
      aboutTextView.setVisibility(hasBio ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * tabId is a tab position. The count goes into the text2 view of the tab's custom view, which
   * createTabView inflates. Positions without a tab are skipped, and since setItemCounts always
   * uses positions from 1 upward, the feed tab's layout is never queried.
   */
  private void setTabCount(int tabId, int count) {
    TabLayout.Tab tab = tabLayout.getTabAt(tabId);
    if (tab != null) {
      TextView tabCountView = (TextView) tab.getCustomView().findViewById(android.R.id.text2);
      tabCountView.setText(Integer.toString(count));
    }
  }

  /**
   * Shows the badge label and a coloured circle behind the avatar. Styling runs only while the
   * circle is not yet visible, so later header updates neither replay the fade nor widen the
   * padding again. A missing or empty badge hides both views.
   */
  private void updateBadge() {
    if (profile != null) {
      BadgeUtils.Badge badge = BadgeUtils.parseBadge(profile.getBadge());
      if (badge == null || !badge.hasBadge()) {
        modBadgeView.setVisibility(View.GONE);
        profileCircle.setVisibility(View.GONE);
      } else if (profileCircle.getVisibility() != View.VISIBLE) {
        // Access flags 8 and 4 both get the gold moderator icon. Any other badge instead widens
        // its horizontal padding to 1.5 times the right padding, so 8 px becomes 12 px on both
        // sides.
        if (User.hasAccessLevel(badge.getAccessFlags(), 8)) {
          modBadgeView.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.badge_gold_mod_span, 0, 0, 0);
        } else if (User.hasAccessLevel(badge.getAccessFlags(), 4)) {
          modBadgeView.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.badge_gold_mod_span, 0, 0, 0);
        } else {
          modBadgeView.setPadding(
            (int) (modBadgeView.getPaddingRight() * 1.5f),
            modBadgeView.getPaddingTop(),
            (int) (modBadgeView.getPaddingRight() * 1.5f),
            modBadgeView.getPaddingBottom());
        }

        modBadgeView.setTextColor(
          ContextCompat.getColor(getContext(), R.color.mod_badge_text_color));
        modBadgeView.setBackgroundResource(R.drawable.mod_badge_gold);
        // SRC_IN tints both backgrounds with the badge colour while keeping their shapes.
        modBadgeView.getBackground().setColorFilter(
          badge.getBackgroundColor(getContext()), PorterDuff.Mode.SRC_IN);
        profileCircle.getBackground().setColorFilter(
          badge.getBackgroundColor(getContext()), PorterDuff.Mode.SRC_IN);

        // The circle and the label both fade in from fully transparent over 300 ms.
        profileCircle.setAlpha(0.0f);
        profileCircle.setVisibility(View.VISIBLE);
        profileCircle.animate().alpha(1.0f).setDuration(300).start();

        // Replaces the text colour set a few lines above with the badge's own colour.
        modBadgeView.setTextColor(badge.getTextColor(getContext()));
        modBadgeView.setAlpha(0.0f);
        modBadgeView.setVisibility(View.VISIBLE);
        modBadgeView.animate().alpha(1.0f).setDuration(300).start();

        modBadgeView.setText(badge.getLabel(getContext()));
        // Pro badges without access flags use bold sans-serif, and all others use medium weight.
        if (badge.getAccessFlags() == 0 && badge.isPro()) {
          modBadgeView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        } else {
          modBadgeView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
      }
    }
  }

  /**
   * All observers are bound to the view lifecycle, so they stop with the view and are attached
   * again when it is recreated.
   */
  private void observeViewModel() {
    viewModel.getItemCounts().observe(getViewLifecycleOwner(), itemCounts -> {
      setItemCounts(itemCounts);
    });

    viewModel.getProfileResult().observe(getViewLifecycleOwner(), result -> {
      // Listeners receive null whenever the result is not a success, so they must accept a null
      // profile.
      Profile notifyProfile = null;
      if (result instanceof Result.Success) {
        isLoaded = true;
        notifyProfile = ((Result.Success<Profile>) result).getData();
        profile = notifyProfile;
        updateHeader();
      } else if (result instanceof Result.Error) {
        ServiceError error = ((Result.Error<ServiceError>) result).getError();
        // Only fault 256 switches to the blocked view. Other errors leave the stub header as it
        // is.
        if (error.hasFault(256)) showError();
      }

      for (CurrentUser.ProfileListener listener : listeners) {
        listener.onProfileChanged(notifyProfile);
      }
    });

    viewModel.getUserDetails().observe(getViewLifecycleOwner(), result -> {
      setConnectedAccounts(result.getConnectedAccounts());
      if (viewModel.isOwnProfile()) {
        manageBioButton.setVisibility(View.VISIBLE);
        // Own-profile details are cached so that loadCachedDetails can show them on the next
        // visit.
        getApp().getUserManager().cacheAbout(result);
      }
      setBio(result.getBio());
    });
  }

  private void observeConnection() {
    // Bound to the fragment lifecycle rather than the view's. Only a change from disconnected to
    // connected calls reloadProfile, and an emission equal to isConnected does nothing.
    new ConnectionLiveData(getContext()).observe(this, connectionModel -> {
      boolean nowConnected = connectionModel != null && connectionModel.getIsConnected();
      if (isConnected != nowConnected) {
        isConnected = nowConnected;
        if (isConnected) reloadProfile();
      }
    });
  }

  public void reloadProfile() {
    viewModel.loadIfNeeded();
  }

  /**
   * When following, the label reads "following" in message mode and "message" otherwise, which
   * matches onClick, where tapping a followed profile opens messaging unless in message mode. The
   * tint is set through both ViewCompat and the AppCompat support tint. The AppCompat setter is a
   * restricted API, hence the lint suppression.
   */
  @SuppressLint("RestrictedApi")
  private void updateFollowButton() {
    if (profile.isFollowing()) {
      int text = isMessageMode() ? R.string.profile_following : R.string.profile_message;
      followButton.setText(text);
    } else {
      followButton.setText(R.string.profile_follow);
    }
    int color = ColorUtils.resolveThemeColor(getContext(),
      profile.isFollowing() ? R.attr.colorAccent : R.attr.colorPrimaryDark);
    ViewCompat.setBackgroundTintList(followButton, ColorStateList.valueOf(color));
    followButton.setSupportBackgroundTintList(ColorStateList.valueOf(color));
  }

  private void setConnectedAccounts(List<ConnectedAccount> accounts) {
    connectedAccountsAdapter.submitList(filterVisibleAccounts(accounts));
  }

  /**
   * Keeps only accounts whose isVisible is true, in their original order.
   */
  private List<ConnectedAccount> filterVisibleAccounts(List<ConnectedAccount> accounts) {
    List<ConnectedAccount> visibleAccounts = new ArrayList<>();
    for (ConnectedAccount account : accounts) {
      if (account.isVisible()) visibleAccounts.add(account);
    }
    return visibleAccounts;
  }

  @Override
  protected void onTabChanged(int position) {
    super.onTabChanged(position);
    Fragment fragment = getPagerAdapter().getFragment(position);
    if (fragment instanceof AppFragment) {
      getApp().getEventsLogger().logEvent(
        (viewModel.isOwnProfile() ? "own_" : "") + "profile_" + ((AppFragment) fragment).getScreenName()
          + "_section");
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.profile_menu, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    menu.findItem(R.id.action_add_friends).setVisible(viewModel.isOwnProfile());
    menu.findItem(R.id.action_invite_friends).setVisible(viewModel.isOwnProfile());
    menu.findItem(R.id.action_edit_profile).setVisible(viewModel.isOwnProfile());
    menu.findItem(R.id.action_settings).setVisible(viewModel.isOwnProfile());
    menu.findItem(R.id.profile_action_pro).setVisible(viewModel.isOwnProfile() && !getApp().getUserManager().isProActive());
    menu.findItem(R.id.action_report).setVisible(!viewModel.isOwnProfile() && !hasError);
    menu.findItem(R.id.action_block).setVisible(!viewModel.isOwnProfile() && !hasError);
    menu.findItem(R.id.action_challenge).setVisible(!viewModel.isOwnProfile() && !hasError && getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.PLAY_CHALLENGES));
    menu.findItem(R.id.action_follow).setVisible(!viewModel.isOwnProfile() && !hasError);
    menu.findItem(R.id.action_message).setVisible(!viewModel.isOwnProfile() && !isMessageMode() && !hasError);
    menu.findItem(R.id.action_block_mod)
      .setVisible(!viewModel.isOwnProfile() && getApp().getUserManager().isModerator() && isLoaded
        && !User.hasAccessLevel(profile.getAccessLevel(), 2));
    menu.findItem(R.id.action_share).setVisible(!hasError);
    menu.findItem(R.id.action_profile_leaderboard).setVisible(!hasError);
    menu.findItem(R.id.action_challenge).setEnabled(canChallenge());
    menu.findItem(R.id.action_follow).setTitle(
      profile.isFollowing() ? R.string.profile_unfollow : R.string.profile_follow);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_add_friends:
        getApp().getEventsLogger().logEvent((viewModel.isOwnProfile() ? "own_" : "") + "profile_add");
        navigateToPage(SearchFollowFragment.class);
        return true;
      case R.id.action_message:
        // Messaging needs an unlocked badge. Without one, a long snackbar is shown instead.
        if (getApp().getUserManager().hasUnlockedBadge()) {
          navigateToPageWithBundle(MessagingFragment.class,
            MessagingFragment.createArgs(new int[] { profile.getId() }, profile.getName()));
        } else {
          Snackbar.make(getRootView(), R.string.snack_not_activated, Snackbar.LENGTH_LONG)
            .show();
        }
        return true;
      case R.id.action_follow:
        toggleFollow(false);
        return true;
      case R.id.action_challenge:
        openChallenge();
        return true;
      case R.id.action_report:
        // Opens the report dialog for this user's id with type 1.
        ReportDialog.showReportDialog(getMainActivity(), profile.getId(), 1);
        return true;
      case R.id.action_invite_friends:
        getApp().getEventsLogger().logEvent("profile_menu_invite_friends");
        navigateToPage(InviteFriendsFragment.class);
        return true;
      case R.id.action_edit_profile:
        navigateToPage(EditProfileFragment.class);
        return true;
      case R.id.action_settings:
        navigateToPage(SettingsFragment.class);
        return true;
      case R.id.action_feedback:
        navigateToPage(FeedbackFragment.class);
        return true;
      case R.id.profile_action_pro:
        BundleBuilder proBundle = new BundleBuilder();
        proBundle.putBoolean("is_ad", true);
        proBundle.putString("ad_key", "profile-menu");
        navigateToPageWithBundle(ChooseSubscriptionFragment.class, proBundle.getBundle());
        return true;
      case R.id.action_block:
        CommonDialogsKt.showBlockUserDialog(
          getMainActivity(), profile.getId(), profile.getName(), () -> {
            showError();
            getApp().getMessengerManager().setUserBlocked(true, profile.getId());
          });
        return true;
      case R.id.action_block_mod:
        ReportDialog.showDeactivateDialog(
          getMainActivity(), profile.getId(), getApp().getUserManager().isAdmin());
        return true;
      case R.id.action_share:
        getApp().getEventsLogger().logEvent(
          "profile_share" + (profileId == getApp().getUserManager().getUserId() ? "_own" : ""));
        // The shared text embeds a profile URL built from profileId with an app referral
        // parameter.
        String profileUrl = "https://www.codeschool.example/Profile/" + profileId + "/?ref=app";
        ShareUtils.shareText(null, getString(R.string.profile_share_text, profileUrl));
        return true;
      case R.id.action_profile_leaderboard:
        getApp().getEventsLogger().logEvent(
          "open_leaderboard_" + (viewModel.isOwnProfile() ? "own_" : "") + "profile_menu");
        navigateToDestination(TabbedDestination.leaderboardTabs(profile));
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Applies the follow change before the request is sent. Example: following a profile with 10
   * followers shows 11 at once. If the request fails, toggleFollow(true) flips back to not
   * following and 10 without sending a second request. With skipRequest true, only local state and
   * the button change.
   */
  protected void toggleFollow(boolean skipRequest) {
    boolean targetFollow = !profile.isFollowing();
    profile.setIsFollowing(targetFollow);
    profile.setFollowers(profile.getFollowers() + (!targetFollow ? -1 : 1));
    if (originalProfile != null) {
      originalProfile.setIsFollowing(targetFollow);
      originalProfile.setFollowers(profile.getFollowers());
    }
    updateFollowButton();

    if (skipRequest) return;

    if (targetFollow) getApp().getEventsLogger().logEvent("profile_follow");
    if (!targetFollow) getApp().getEventsLogger().logEvent("profile_unfollow");

    getApp().getWebService().request(ServiceResult.class,
      targetFollow ? "Profile/Follow" : "Profile/Unfollow",
      ParamMap.create().add("id", profile.getId()), result -> {
        // Results that arrive after the view is gone are ignored, so neither a snackbar nor a
        // rollback happens then.
        if (!isViewActive()) return;
        if (result.isSuccessful()) {
          showSnackbarText(getString(targetFollow ? R.string.profile_follow_snack
            : R.string.profile_unfollow_snack, profile.getName()));
        } else {
          // Fault 1024 shows the follow-limit message, and any other failure shows the
          // no-connection snackbar.
          if (result.getError().hasFault(1024)) {
            Snackbar.make(getRootView(), R.string.snack_follow_limit_reached,
              Snackbar.LENGTH_SHORT)
              .show();
          } else {
            showSnackbar(R.string.snackbar_no_connection);
          }
          // Revert the local follow state without sending another request.
          toggleFollow(true);
        }
      });
  }

  /**
   * Listeners stay registered until removeListener is called.
   */
  public void addListener(CurrentUser.ProfileListener listener) {
    listeners.add(listener);
  }

  public void removeListener(CurrentUser.ProfileListener listener) {
    listeners.remove(listener);
  }

  /**
   * Requires another user's profile with at least one challenge skill. Null skills count as none.
   */
  public boolean canChallenge() {
    return !viewModel.isOwnProfile() && profile.getChallengeSkills() != null
      && profile.getChallengeSkills().size() > 0;
  }

  /**
   * Does nothing when canChallenge is false, for example when the menu item is tapped while
   * disabled.
   */
  public void openChallenge() {
    if (canChallenge()) {
      CommonDialogsKt.showChallengeCoursePicker(
        getMainActivity(), getChildFragmentManager(), profile.getId(),
        profile.getChallengeSkills());
    }
  }

  /**
   * Returns null until a full profile is held, so callers never get the stub.
   */
  public Profile getLoadedProfile() {
    return isLoaded ? profile : null;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.profile_followers_textview:
        getApp().getEventsLogger().logEvent(
          viewModel.isOwnProfile() ? "own_profile_followers" : "profile_followers");
        // Both counters open the same follow tabs. Followers use the default tab, and following
        // selects tab 1.
        TabbedDestination fd = TabbedDestination.followTabs(profile.getId());
        fd.setTitle(profile.getName());
        navigateToDestination(fd);
        break;
      case R.id.profile_following_textview:
        getApp().getEventsLogger().logEvent(
          viewModel.isOwnProfile() ? "own_profile_following" : "profile_following");
        TabbedDestination fingd = TabbedDestination.followTabs(profile.getId());
        fingd.setTitle(profile.getName());
        fingd.setDefaultTab(1);
        navigateToDestination(fingd);
        break;
      case R.id.follow_button:
        // A followed profile opens messaging unless in message mode, and otherwise the tap toggles
        // follow.
        if (profile.isFollowing() && !isMessageMode()) {
          navigateToPageWithBundle(MessagingFragment.class,
            MessagingFragment.createArgs(new int[] { profile.getId() }, profile.getName()));
        } else {
          toggleFollow(false);
        }
        break;
      case R.id.profile_header_about_text_view:
        // An own profile with a blank bio opens the bio editor. Any other case registers the
        // profile on the EventBus before navigating to the overview.
        if (viewModel.isOwnProfile() && hasBio) {
          navigateToPage(EditBioFragment.class);
        } else {
          EventBus.getInstance().register(profile);
          navigateToDestination(OverviewFragment.newInstance(profileId));
        }
        break;
      case R.id.manage_bio_button:
        navigateToPage(EditBioFragment.class);
        break;
    }
  }

  @Override
  public boolean allowsSkip() {
    return false;
  }

  /**
   * Position 0 uses the feed tab layout, and every other tab uses the numbered layout whose text2
   * view setTabCount fills.
   */
  public class ProfileTabAdapter extends TabPagerAdapter {
    public ProfileTabAdapter(Context context, FragmentManager fm) {
      super(context, fm);
    }

    @Override
    public View createTabView(int index) {
      int layoutResId = index == 0 ? R.layout.tab_feed : R.layout.tab_with_number_profile;
      return LayoutInflater.from(context).inflate(layoutResId, null);
    }
  }

  @Override
  public Toolbar getToolbar() {
    return toolbar;
  }

  @Override
  public void setTitle(String title) {
    if (toolbar != null) {
      toolbar.setTitle(title);
    }
    if (collapsingToolbar != null) {
      collapsingToolbar.setTitle(title);
    }
  }

  protected void showSnackbar(int resId) {
    showSnackbarText(getString(resId));
  }

  protected void showSnackbarText(CharSequence text) {
    // Does nothing once the fragment no longer has a view.
    View view = getView();
    if (view != null) {
      Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }
  }
}
