/*
 * Shows a ranked leaderboard in social (mode 1), local (mode 2) or global mode under one range
 * filter, loading rows from the GetLeaderboard request into a sectioned adapter. Range 0 pages 20
 * entries at a time as the list scrolls; any other range loads one complete list. refresh resets
 * the loading flags and increments requestId so that late responses from an earlier filter are
 * ignored. When a local board has no known country, or the server reports fault 256, a prompt or
 * the empty view is shown instead of rows. A floating find view scrolls to the viewed user's row
 * while that row lies below the visible area.
 */
package com.ralritec.app.ui.social;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.theme.CountryFlags;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.base.SectionedAdapter;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.scroll.CenterSmoothScroller;
import com.ralritec.app.ui.follow.SearchFollowFragment;
import com.ralritec.app.ui.settings.EditProfileFragment;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.LeaderboardItem;
import com.ralritec.core.web.GetLeaderboardResult;
import com.ralritec.core.web.ParamMap;

import java.util.List;

public class LeaderboardFragment extends InfiniteScrollingFragment
    implements LeaderboardAdapter.LeaderboardListener, View.OnClickListener {

  /**
   * Mode 1 is social and 2 is local, as getPageName labels them; any other value counts as global.
   * It is sent to the server and handed to the adapter as its type.
   */
  private int mode = 0;
  /**
   * Range 0 switches to paged loading with index and count; other values load one result. Defaults
   * to 1 unless the arguments carry a range.
   */
  private int range = 1;
  private Integer userId;
  private boolean isOwnProfile;

  private String countryCode;
  /**
   * Both flags are set just before leaving for another page from the action-required prompt, and
   * refreshContent consumes them to reload when the follows or the profile country may have
   * changed.
   */
  private boolean pendingRefresh;
  private boolean pendingProfileRefresh;
  private LeaderboardAdapter adapter;
  private SwipeRefreshLayout refreshLayout;
  private RecyclerView recyclerView;
  private LoadingView loadingView;
  private LinearLayoutManager layoutManager;
  /**
   * Adapter position of the viewed user's row, or -1 when that user is not in the loaded sections.
   */
  private int myRankPosition;

  private TextView findView;
  private View emptyView;
  private View actionRequiredView;
  private TextView actionRequiredTitle;
  private TextView actionRequiredMessage;
  private Button actionRequiredButton;

  private boolean isLoading;
  private boolean endReached;
  /**
   * Each request captures this value, and a callback whose captured value no longer matches is
   * ignored.
   */
  private int requestId;

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.find_view:
        scrollToMyRank();
        break;
      case R.id.action_required_button:
        // One button serves both prompts: local leads to profile editing so a country can be
        // picked, and social leads to searching people to follow.
        if (mode == 2) {
          onCountryChangeClicked();
        } else if (mode == 1) {
          pendingRefresh = true;
          navigateToPage(SearchFollowFragment.class);
        }
        break;
    }
  }

  @Override public void onCountryChangeClicked() {
    pendingProfileRefresh = true;
    navigateToPage(EditProfileFragment.class);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set up adapter
    adapter = createAdapter();
    adapter.setListener(this);

    // Handle args
    Bundle args = getArguments();
    if (args != null) {
      mode = args.getInt("mode", 0);
      userId = args.getInt("user_id", -1);
      args.getString("user_name");

      // A missing user_id reads as -1 and becomes null, and updateMyRankHighlight then falls back
      // to the signed-in user's id.
      if (userId == -1) {
        userId = null;
      } else {
        adapter.setCurrentUserId(userId);
      }
      int range = args.getInt("range", -1);
      if (range != -1) {
        adapter.setFilter(range);
        this.range = range;
      }

      countryCode = args.getString("country_code");
      adapter.setCountryCode(countryCode);
      adapter.setType(mode);
    }

    // Find current user
    isOwnProfile = userId == null || userId == getApp().getUserManager().getUserId();
    adapter.setSocial(isOwnProfile);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    // Get view
    View rootView = inflater.inflate(R.layout.fragment_leaderboard, container, false);
    refreshLayout = rootView.findViewById(R.id.refresh_layout);
    recyclerView = rootView.findViewById(R.id.recycler_view);
    loadingView = rootView.findViewById(R.id.loading_view);

    // Set custom layout
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      loadingView.setLayout(R.layout.view_default_playground);
    }

    // Set up list
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(new LinearDividerDecoration(getContext(), 1));
    layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);

    // Refresh handling
    refreshLayout.setOnRefreshListener(() -> refresh(true));
    refreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color,
        R.color.app_accent_color, R.color.app_accent_color_700);

    // Loading view handling
    loadingView.setErrorRes(R.string.error_unknown_text);
    loadingView.setLoadingRes(R.string.loading);
    loadingView.setOnRetryListener(() -> refresh(false));

    // Skip the layout animation when items are already there
    if (adapter.getItemCount() > 0) {
      recyclerView.setLayoutAnimation(null);
    }

    // Get empty layouts
    emptyView = rootView.findViewById(R.id.empty_view);
    actionRequiredView = rootView.findViewById(R.id.action_required_view);
    actionRequiredTitle = rootView.findViewById(R.id.action_required_title);
    actionRequiredMessage = rootView.findViewById(R.id.action_required_message);
    actionRequiredButton = rootView.findViewById(R.id.action_required_button);
    actionRequiredButton.setOnClickListener(this);

    // Handle empty view
    if (endReached && adapter.getItemCount() == 0) {
      emptyView.setVisibility(View.VISIBLE);
    }

    findView = rootView.findViewById(R.id.find_view);
    findView.setOnClickListener(this);
    findView.getBackground()
        .setColorFilter(ColorUtils.resolveThemeColor(getContext(), R.attr.colorPrimaryLight),
            PorterDuff.Mode.SRC_IN);

    updateMyRankHighlight();

    // Start a loading indicator
    if (isLoading && adapter.getDataCount() == 0) {
      loadingView.setMode(1);
    }

    // Return view
    return rootView;
  }

  protected LeaderboardAdapter createAdapter() {
    return new LeaderboardAdapter(getContext(), getApp().getUserManager().getUserId());
  }

  @Override protected void fetchPage() {
    loadLeaderboard(false);
  }

  @Override public String getPageName() {
    return (mode == 1 ? "Social "
        : mode == 2 ? "Local " : "Global ") + super.getPageName();
  }

  @Override public void onFilterChanged(int newRange) {
    if (range == newRange) {
      return;
    }
    // Entering or leaving paged range 0 changes how rows are stored, so the sections are dropped;
    // a change from 1 to 0 clears here, while 1 to 2 keeps rows until the response replaces them.
    if (newRange == 0 || range == 0) {
      adapter.clearSections();
    }
    range = newRange;
    refresh(false);
  }

  @Override public void onItemClicked(View anchor, LeaderboardItem item) {
    ProfileDestination pageConfig = ProfileDestination.create();
    pageConfig.withUserItem(item);
    pageConfig.withSharedView(anchor);
    navigateToDestination(pageConfig);
  }

  @Override public void refreshContent() {
    super.refreshContent();
    if (pendingProfileRefresh && mode == 2) {
      String countryCode = getApp().getUserManager().getProfile().getCountryCode();
      // A null country always resets and reloads; an unchanged code leaves the list alone.
      if (countryCode == null || !countryCode.equals(this.countryCode)) {
        this.countryCode = countryCode;
        adapter.clearSections();
        adapter.setCountryCode(this.countryCode);
        refresh(false);
      }
      pendingProfileRefresh = false;
    }

    if (pendingRefresh) {
      refresh(false);
      pendingRefresh = false;
    }
  }

  @Override protected void onListScrolled(RecyclerView recyclerView, int dx, int dy) {
    super.onListScrolled(recyclerView, dx, dy);

    // Handle find layout
    updateFindViewVisibility();
  }

  public void scrollToMyRank() {
    if (myRankPosition != -1) {
      RecyclerView.SmoothScroller scroller = new CenterSmoothScroller(getContext());
      scroller.setTargetPosition(myRankPosition);
      layoutManager.startSmoothScroll(scroller);
    }
  }

  /**
   * Returns true when loading must not proceed. isRefresh is true only after a server error with
   * fault 256: local always prompts then, and social prompts only then. Local also prompts up
   * front when countryCode has no known name. The own user sees a prompt with a button; another
   * user's board shows the plain empty view.
   */
  private boolean showActionRequiredIfNeeded(boolean isRefresh) {
    if (mode == 2 && (isRefresh || !CountryFlags
        .hasCountryName(getContext(), countryCode))) {
      if (isOwnProfile) {
        actionRequiredTitle.setText(R.string.leaderboard_no_country_title);
        actionRequiredMessage.setText(R.string.leaderboard_no_country_message);
        actionRequiredButton.setText(R.string.leaderboard_no_country_button);
        actionRequiredView.setVisibility(View.VISIBLE);
      } else {
        emptyView.setVisibility(View.VISIBLE);
      }
      return true;
    } else if (mode == 1 && isRefresh) {
      if (isOwnProfile) {
        actionRequiredTitle.setText(R.string.leaderboard_no_social_title);
        actionRequiredMessage.setText(R.string.leaderboard_no_social_message);
        actionRequiredButton.setText(R.string.leaderboard_no_social_button);
        actionRequiredView.setVisibility(View.VISIBLE);
      } else {
        emptyView.setVisibility(View.VISIBLE);
      }
      return true;
    } else {
      actionRequiredView.setVisibility(View.GONE);
      return false;
    }
  }

  private void loadLeaderboard(boolean isRefresh) {
    // Prevents overlapping requests and paging past the end; refresh resets both flags and
    // supersedes any request still in flight.
    if (isLoading || endReached) {
      return;
    }

    // Check if action is required
    if (showActionRequiredIfNeeded(false)) {
      // No request will be made to stop the spinner that a pull started, so it is stopped here.
      if (isRefresh) {
        refreshLayout.setRefreshing(false);
      }
      return;
    }

    // Update loading state
    isLoading = true;
    final int requestToken = requestId;

    // Update loading state
    if (adapter.getDataCount() == 0) {
      if (!isRefresh) {
        loadingView.setMode(1);
      }
    } else if (range == 0) {
      adapter.showFooter();
    } else if (!isRefresh) {
      refreshLayout.setRefreshing(true);
    }

    // Create param
    ParamMap map =
        ParamMap.create().add("mode", mode).add("range", range).add("userId", userId);

    // Handle scrolling
    if (range == 0) {
      map.add("index", adapter.getDataCount());
      map.add("count", 20);
    }

    // Reset error views
    emptyView.setVisibility(View.GONE);
    actionRequiredView.setVisibility(View.GONE);

    // Get top
    getApp().getWebService().request(GetLeaderboardResult.class, "GetLeaderboard", map, res -> {
      // A response to a request made before the last refresh no longer matches the filter.
      if (requestToken != requestId) {
        return;
      }
      // isLoading is cleared before the view check, so a load that finishes while the view is gone
      // does not block the next fetch.
      isLoading = false;
      if (!isViewActive()) {
        return;
      }
      if (res.isSuccessful()) {
        // Actualizar lista
        boolean scroll = adapter.getItemCount() == 0;
        if (scroll || range != 0) {
          adapter.setItems(res.getLeaderboard());
          if (res.getLeaderboard().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
          }
        } else {
          adapter.addItems(res.getLeaderboard());
        }

        // Handle end reached
        endReached =
            range != 0 || res.getLeaderboard().size() < 20;

        // Update loading view mode
        loadingView.setMode(0);

        // Animate view
        if (scroll) {
          recyclerView.scheduleLayoutAnimation();

          // Animate view
          Animation scaleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_zoom);
          recyclerView.startAnimation(scaleAnim);
        }

        // Handle find layout
        updateMyRankHighlight();
      } else {
        // Check required
        if (res.getError().hasFault(256) && showActionRequiredIfNeeded(
            true)) {
          // Update loading view mode
          loadingView.setMode(0);
          adapter.clearSections();
        } else if (adapter.getItemCount() == 0) {
          loadingView.setMode(2);
        }
      }

      // Hide loading
      adapter.hideFooter();
      refreshLayout.setRefreshing(false);
    });
  }

  private void refresh(boolean isUser) {
    // Clearing isLoading lets a new request start while an old one is pending, and the incremented
    // requestId makes that old response be ignored.
    endReached = false;
    isLoading = false;
    requestId++;

    if (range == 0) {
      adapter.clearSections();
    }

    // Check if action is required
    if (showActionRequiredIfNeeded(false)) {
      adapter.clearSections();
      loadingView.setMode(0);
      adapter.hideFooter();
      refreshLayout.setRefreshing(false);
      return;
    }

    updateMyRankHighlight();
    loadLeaderboard(isUser);
  }

  private void updateMyRankHighlight() {
    int myRank = -1;
    // Searches the sections in order for the viewed user, or for the signed-in user when userId is
    // null, and stops at the first match.
    int myId = userId != null ? userId : getApp().getUserManager().getUserId();
    for (SectionedAdapter.Section section : adapter.getSections()) {
      List items = section.getItems();
      for (int i = 0; i < items.size(); i++) {
        Object entry = items.get(i);

        // Get item
        if (!(entry instanceof LeaderboardItem)) {
          continue;
        }
        LeaderboardItem rankItem = (LeaderboardItem) entry;

        // Check it
        if (rankItem.getUserId() == myId) {
          // The position is the section start plus one plus the index, so start 10 and index 3
          // give 14; the find view text shows the server rank, not this position.
          myRank = section.getStartPosition() + 1 + i;
          findView.setText(getString(
              isOwnProfile ? R.string.leaderboard_find_me : R.string.leaderboard_find_them,
              rankItem.getRank()));
          break;
        }
      }
      if (myRank != -1) {
        break;
      }
    }

    // Store the position and update the find view
    myRankPosition = myRank;
    updateFindViewVisibility();
  }

  private void updateFindViewVisibility() {
    // Visible only when the row lies below the last visible row; a myRankPosition of -1 never
    // exceeds the returned position, so the view stays hidden then.
    if (myRankPosition > layoutManager.findLastVisibleItemPosition()) {
      findView.setVisibility(View.VISIBLE);
    } else {
      findView.setVisibility(View.GONE);
    }
  }
}
