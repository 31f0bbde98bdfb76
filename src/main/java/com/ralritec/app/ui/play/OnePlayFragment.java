/*
 * Shows the user's contest feed in a pull-to-refresh list, fetched from "Challenge/GetContestFeed"
 * and reported as a count of updated contests to an activity-scoped ContestCountViewModel. Tapping
 * a contest opens PlayFragment with its id. The floating button and the start button open a weapon
 * picker that leads to an opponent selector for the chosen course. The adapter is created in
 * onCreate and outlives the view, so fetched contests reappear on view recreation. That stops
 * being true once the user id differs from lastVersion or session status 3 arrives, since either
 * resets loaded and clears the list.
 */
package com.ralritec.app.ui.play;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralritec.R;
import com.ralritec.app.ui.ContestCountViewModel;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.PickerDialog;
import com.ralritec.app.ui.common.navigation.TabbedDestination;
import com.ralritec.app.ui.common.widgets.FabController;
import com.ralritec.app.ui.settings.ChallengeSettingsFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.CourseBase;
import com.ralritec.core.models.challenge.Contest;
import com.ralritec.core.web.GetFeedResult;
import com.ralritec.core.web.ServiceResult;

import app.courses.CurrentUser;

import java.util.ArrayList;
import java.util.List;

public class OnePlayFragment extends InfiniteScrollingFragment implements ChallengeListAdapter.ChallengeListListener,
        View.OnClickListener, FabController.FabClient {
    /**
     * Built once in onCreate and reattached to each new RecyclerView, so its contests persist
     * while the fragment instance lives.
     */
    private ChallengeListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LoadingView loadingView;
    /**
     * User id recorded on the last successful feed load; onCreateView compares it with the current
     * user id to decide whether cached sections must be dropped.
     */
    private int lastVersion;
    /**
     * True while a feed request is in flight; loadFeed returns early while set, so at most one
     * request runs at a time.
     */
    private boolean loading;
    private CurrentUser.SessionListener statusListener;
    /**
     * Count of contests flagged updated, recomputed from a whole feed and decremented as each
     * flagged contest is opened.
     */
    private int updatedCount;
    private Button startButton;
    /**
     * Set after a successful fetch; fetchPage and onCreateView only request the feed while it is
     * false.
     */
    private boolean loaded;
    /**
     * Kept in a field so the picker's selection index refers to the same list the adapter
     * displays.
     */
    private List<CourseBase> weapons;
    private ContestCountViewModel viewModel;

    /**
     * Stores the id under "extra_contest_id", the key PlayFragment.onCreate reads.
     */
    public static Bundle createArgs(Integer contestId) {
        Bundle args = new Bundle();
        args.putInt("extra_contest_id", contestId);
        return args;
    }

    private void openOpponentChallenge(Integer courseId) {
        TabbedDestination destination = TabbedDestination.opponentSelectorTabs(courseId);
        navigateToDestination(destination);
    }

    private void showWeaponPicker() {
        getApp().getEventsLogger().logEvent("play_choose_weapon");
        weapons = new ArrayList<>(getApp().getAdManager().getCourseInfos());
        // The header's manage button routes to onClick, which opens ChallengeSettingsFragment.
        View header = LayoutInflater.from(getContext()).inflate(R.layout.view_weapon_picker_header, null, false);
        header.findViewById(R.id.manage_weapons_button).setOnClickListener(this);

        PickerDialog.Builder builder = PickerDialog.newBuilder(getContext());
        builder.setCustomView(header);
        builder.setSingleChoice();
        builder.setAdapter(new CourseSpinnerAdapter(weapons, true));

        builder.setListener((dialogInterface, i) -> {
            CourseBase course = weapons.get(i);
            getApp().getEventsLogger().logEvent("play_choose_opponent");
            openOpponentChallenge(course.getId());
        });

        builder.create().showDialog(getChildFragmentManager());
    }

    /**
     * With hide true the start button is left as is and an empty list sets loading mode 0; with
     * hide false it sets mode 1 and hides the start button. fetchPage and pull-to-refresh pass
     * true, retry and first view creation pass false, and refreshContent passes true only when
     * items are already listed.
     */
    private void loadFeed(boolean hide) {
        if (loading)
            return;

        loading = true;

        // The loading view changes only when nothing is listed, so a refresh over existing items
        // keeps them visible.
        if (adapter.getItemCount() == 0 && loadingView != null)
            loadingView.setMode(hide ? 0 : 1);

        if (!hide)
            startButton.setVisibility(View.GONE);

        getApp().getWebService().request(GetFeedResult.class, "Challenge/GetContestFeed", null, result -> {
            // Cleared before the view check so a response that arrives after the view is gone
            // still lets the next request start.
            loading = false;

            if (!isViewActive())
                return;

            if (result.isSuccessful()) {
                loaded = true;
                loadingView.setMode(0);
                lastVersion = getApp().getUserManager().getUserId();

                // An empty feed shows the start button and leaves pull-to-refresh as it was
                // instead of enabling it.
                if (result.getFeed().size() == 0) {
                    startButton.setVisibility(View.VISIBLE);
                    onStateChanged();
                } else {
                    startButton.setVisibility(View.GONE);
                    onDismiss();
                    refreshUpdatedCount(result.getFeed());
                    refreshLayout.setEnabled(true);
                    adapter.setContests(result.getFeed());
                }
            } else if (adapter.getItemCount() == 0) {
                loadingView.setMode(2);
                startButton.setVisibility(View.GONE);
            }

            // Stops the swipe spinner after success and failure alike.
            refreshLayout.setRefreshing(false);
        });
    }

    /**
     * Counts over the list it is given, e.g. a feed of 5 contests with 2 flagged updated sets
     * updatedCount to 2 and publishes 2.
     */
    private void refreshUpdatedCount(List<Contest> feed) {
        updatedCount = 0;

        for (Contest contest : feed) {
            if (contest.isUpdated())
                updatedCount++;
        }

        viewModel.setUnseenCount(updatedCount);
    }

    @Override
    public String getScreenName() {
        // Removes every "one_" from the inherited name, so a name such as "one_play" becomes
        // "play".
        return super.getScreenName().replace("one_", "");
    }

    @Override
    protected String getImpressionKey() {
        return "PlayPage";
    }

    @Override
    public void onClearClicked() {
        // Only after the server succeeds does the adapter drop its last section; the unseen count
        // is then recomputed from the contests that remain.
        getApp().getWebService().request(ServiceResult.class, "Challenge/ClearContestResults", null, result -> {
            if (result.isSuccessful() && adapter != null) {
                adapter.removeLastSection();
                refreshUpdatedCount(adapter.getAllContests());
            }
        });
    }

    @Override
    public void onContestClicked(Contest contest) {
        // A flagged contest is cleared as it is opened, so opening it again does not decrement the
        // count a second time.
        navigateToPageWithBundle(PlayFragment.class, createArgs(contest.getId()));

        if (contest.isUpdated()) {
            updatedCount--;
            contest.setIsUpdated(false);
            viewModel.setUnseenCount(updatedCount);
        }
    }

    @Override
    protected void fetchPage() {
        if (!loaded)
            loadFeed(true);
    }

    @Override
    public void onDelayedDestroy() {
        super.onDelayedDestroy();

        // The null check makes repeated calls harmless; the long-lived adapter is detached before
        // the view references are dropped.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
            refreshLayout = null;
            loadingView = null;
        }
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        // Passes true when items are shown so the refresh keeps the list and the start button
        // untouched.
        loadFeed(adapter.getItemCount() > 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so other screens of the same activity read the same unseen
        // count.
        viewModel = ViewModelProviders.of(requireActivity()).get(ContestCountViewModel.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_challenge:
                onFabClick();
                break;

            case R.id.manage_weapons_button:
                navigateToPage(ChallengeSettingsFragment.class);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ChallengeListAdapter();
        adapter.setListener(this);
        setTitleRes(R.string.page_title_play);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setViewActive(true);

        View view = inflater.inflate(R.layout.one_play_fragment, container, false);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);

        // A request still pending from an earlier view shows as loading on the new one.
        if (loading)
            loadingView.setMode(1);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        startButton = (Button) view.findViewById(R.id.start_challenge);
        startButton.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // A different user id than the one the cached feed was fetched for drops the sections and
        // forces a fetch below.
        if (getApp().getUserManager().getUserId() != lastVersion) {
            adapter.clearSections();
            loaded = false;
        }

        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(() -> {
            // Pull-to-refresh discards all sections and fetches with hide true, so the start
            // button keeps its state during the request.
            adapter.clearSections();
            loaded = false;
            loadFeed(true);
        });

        // Extra space below the last item
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Only the last adapter position gets a bottom offset of twice its own height,
                // e.g. a 100px row gets 200px below it.
                if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                    outRect.bottom = view.getHeight() * 2;
                }
            }
        });

        refreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color,
                R.color.app_accent_color, R.color.app_accent_color_700);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(() -> loadFeed(false));

        // Status 3 empties the list and resets loaded, so the next fetchPage or view creation
        // requests the feed again.
        statusListener = (user, status) -> {
            if (status == 3) {
                adapter.setContests(new ArrayList<>());
                loaded = false;
            }
        };

        // Registered for each view and removed in onDestroyView, so only one listener is active
        // per view.
        getApp().getUserManager().addSessionListener(statusListener);
        // Pull-to-refresh starts enabled only when items exist; a successful non-empty load
        // enables it.
        refreshLayout.setEnabled(adapter.getItemCount() > 0);

        // When the feed is already loaded but empty, the start button is shown without a new
        // request.
        if (!loaded)
            loadFeed(false);
        else if (adapter.getItemCount() == 0) {
            startButton.setVisibility(View.VISIBLE);
            onStateChanged();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getApp().getUserManager().removeSessionListener(statusListener);
    }

    @Override
    public void onFabClick() {
        // The picker is shown only with a network connection; otherwise a no-connection dialog
        // appears.
        if (getApp().getWebService().isNetworkAvailable())
            showWeaponPicker();
        else
            MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_add_white;
    }
}
