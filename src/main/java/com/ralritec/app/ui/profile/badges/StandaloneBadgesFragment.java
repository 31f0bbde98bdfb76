/*
 * Shows a profile's badges in a vertical list, and can scroll to and highlight one of them.
 * onCreateView builds the list and the loading view, then calls loadProfile. With no "id"
 * argument, loadProfile shows the signed-in user's profile at once; otherwise it fetches the
 * profile with that id. Either way the profile goes to showProfile, which fills the adapter, sets
 * the title and passes any selected badge to scrollToBadge. The loading view's retry calls
 * loadProfile again.
 */
package com.ralritec.app.ui.profile.badges;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.core.models.Achievement;
import com.ralritec.core.models.Profile;

public class StandaloneBadgesFragment extends AppFragment {
  private RecyclerView recyclerView;
  private AchievementAdapter adapter;
  private View emptyView;
  private LoadingView loadingView;
  /**
   * True while a fetch is in flight, so a retry tapped meanwhile does not start a second request.
   */
  private boolean isLoading;
  private LinearLayoutManager layoutManager;

  private void loadProfile() {
    if (getArguments() == null || !getArguments().containsKey("id")) {
      // All badges are requested for current profile
      showProfile(getApp().getUserManager().getProfile());
      if (loadingView != null) loadingView.setMode(0);
      return;
    }

    if (!getApp().getWebService().isNetworkAvailable()) {
      loadingView.setMode(2);
      return;
    }

    if (isLoading) return;

    isLoading = true;
    // The "id" argument must be stored as an Integer, which this cast unboxes.
    getApp().getUserManager().fetchProfile((int)getArguments().get("id"), result -> {
      isLoading = false;

      if (!result.isSuccessful()) {
        loadingView.setMode(2);
        return;
      }
      showProfile(result.getProfile());

      if (loadingView != null) loadingView.setMode(0);
    });
  }

  private void scrollToBadge(Achievement badge) {
    int pos = adapter.positionOf(badge);
    // The row is marked selected at once, but the scroll waits 400 ms and is dropped if the view
    // is gone by then.
    adapter.setSelectedPosition(pos);

    recyclerView.postDelayed(() -> {
      if (!isViewActive()) return;
      layoutManager.smoothScrollToPosition(recyclerView, null, pos);
    }, 400L);
  }

  public void showProfile(Profile profile) {
    // With no badges only the empty view is shown; the adapter, title and selection are left as
    // they were.
    if (profile.getBadges().isEmpty()) {
      emptyView.setVisibility(View.VISIBLE);
      return;
    }

    adapter.setAchievements(profile.getBadges());

    // The adapter is filled even when the view is inactive; only the title and the scroll need it.
    if (!isViewActive()) return;

    setTitle(getString(R.string.page_title_profile_badges_format, profile.getName()));

    if (getArguments() != null && getArguments().containsKey("argSelectedBadgeId")) {
      int selectedBadgeId = getArguments().getInt("argSelectedBadgeId", -1);
      boolean mustUnlockBadge = getArguments().containsKey("argMustUnlockBadge") && getArguments().getBoolean("argMustUnlockBadge");
      for (Achievement b : profile.getBadges()) {
        if (b.getId() == selectedBadgeId) {
          // The unlock is applied only to the model object in memory, before scrolling, so the
          // selected badge is shown as unlocked.
          if (mustUnlockBadge) b.setUnlocked(true);
          scrollToBadge(b);
          break;
        }
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_badges, container, false);
    setTitleRes(R.string.page_title_profile_badges);

    recyclerView = view.findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);
    emptyView = view.findViewById(R.id.empty_view);
    loadingView = view.findViewById(R.id.loading_view);
    loadingView.setErrorRes(R.string.error_unknown_text);
    loadingView.setOnRetryListener(this::loadProfile);
    // Set before loadProfile runs. Each path in loadProfile that shows a profile switches it to 0,
    // and the offline and failed-fetch paths switch it to 2.
    loadingView.setMode(1);

    layoutManager = new LinearLayoutManager(getContext());
    recyclerView.addItemDecoration(new LinearDividerDecoration(getContext(), LinearLayout.VERTICAL));
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new AchievementAdapter(false, null, null);
    recyclerView.setAdapter(adapter);

    loadProfile();

    return view;
  }
}
