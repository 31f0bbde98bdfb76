/*
 * Shows the user's notifications in a paged, pull-to-refresh list backed by
 * NotificationsViewModel. onCreate builds the adapter and navigator, onCreateView inflates the
 * layout and attaches the adapter, and onActivityCreated then binds the view model. Page results
 * from the view model are appended to the adapter, and page-state values drive the refresh
 * spinner, loading view, adapter footer and empty view. Taps on rows and avatars go to
 * NotificationNavigator and mark the item read.
 */
package com.ralritec.app.ui.notifications;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.messenger.ConversationListCallbacks;
import com.ralritec.app.ui.settings.SettingsFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.NotificationItem;
import com.ralritec.core.models.User;

public class NotificationsFragment extends InfiniteScrollingFragment implements NotificationsAdapter.NotificationActionListener, ConversationListCallbacks {
    private NotificationsViewModel viewModel;
    private NotificationsAdapter adapter;
    private NotificationNavigator actionHandler;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private LoadingView loadingView;
    private View rootView;
    /**
     * Kept on the fragment instance, so the view model cache is cleared only on the first view
     * binding, not when the view is recreated for the same fragment.
     */
    private boolean loaded;

    private void observeViewModel() {
        viewModel = ViewModelProviders.of(this).get(NotificationsViewModel.class);
        if (!loaded) {
            viewModel.clearCacheIfOnline();
            loaded = true;
        }
        viewModel.init();
        // Observers use the view lifecycle, so they are dropped with each destroyed view and
        // registered again by the next onActivityCreated.
        viewModel.getNotifications().observe(getViewLifecycleOwner(), result -> {
            adapter.appendItems(result.getItems(), result.getStartIndex(), result.getTotalCount());
        });

        viewModel.getCurrentPage().observe(getViewLifecycleOwner(), state -> {
            int loadState = state;
            // The refresh listener passes 2 to refresh, and only that state leaves the spinner
            // running.
            if (loadState != 2) {
                refreshLayout.setRefreshing(false);
            }
            // Resets the adapter footer so each branch starts from mode 0; in the no-items branch
            // it stays 0.
            adapter.setLoadingMode(0);
            // The empty view shows only when nothing is loading, the view model has no items and
            // the state is 0, or, further down, for state 11 with no items.
            boolean showEmptyView = !viewModel.isLoading() && !viewModel.hasItems() && loadState == 0;
            if (viewModel.hasItems()) {
                loadingView.setMode(0);
                switch (loadState) {
                    case 1:
                        // The view model may report items before the adapter holds any: for state
                        // 1 a filled adapter gets footer mode 1, while an empty adapter gets the
                        // full loading view in mode 1.
                        if (adapter.getItemCount() >= 1) {
                            adapter.setLoadingMode(1);
                        } else {
                            loadingView.setMode(1);
                        }
                        break;
                    case 3:
                        adapter.setLoadingMode(3);
                        break;
                    default:
                        adapter.setLoadingMode(0);
                        break;
                }
            } else {
                switch (loadState) {
                    case 1:
                        loadingView.setMode(1);
                        adapter.clear();
                        break;
                    case 3:
                        loadingView.setMode(2);
                        adapter.clear();
                        break;
                    // Sets mode 0 and falls through to set it again, so it differs from default
                    // only by forcing the empty view.
                    case 11:
                        loadingView.setMode(0);
                        showEmptyView = true;
                        // falls through
                    default:
                        loadingView.setMode(0);
                        break;
                }
            }
            setEmptyVisible(showEmptyView);
        });
    }

    private void setEmptyVisible(boolean isVisible) {
        emptyView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void fetchPage() {
        // viewModel is assigned only in observeViewModel, so page requests arriving before
        // onActivityCreated are ignored.
        if (viewModel != null) {
            viewModel.loadMore();
        }
    }

    @Override
    public void onNotificationClicked(NotificationItem item) {
        // A false result from openNotification shows the update-required snackbar; the item is
        // marked read either way.
        if (!actionHandler.openNotification(item)) {
            Snackbar.make(rootView, R.string.snackbar_update_required, Snackbar.LENGTH_SHORT).show();
        }
        viewModel.markRead(item);
    }

    @Override
    public void onAvatarClicked(User user, NotificationItem notif) {
        actionHandler.openUserProfile(user, notif);
        viewModel.markRead(notif);
    }

    @Override
    public void onLoadMoreClicked() {
        viewModel.loadMore();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        observeViewModel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_notifications);
        setHasOptionsMenu(true);

        actionHandler = new NotificationNavigator(getActivity());
        adapter = new NotificationsAdapter();
        adapter.setListener(this);

        getApp().getNotifications().onNotificationsOpened();
        getApp().getEventsLogger().logEvent("open_notifications");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notifications_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        final RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        emptyView = rootView.findViewById(R.id.empty_view);
        loadingView = rootView.findViewById(R.id.loading_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loadingView.setLayout(R.layout.view_default_playground);
        }
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        // The lambda reads viewModel when retry is pressed, so it works although the field is set
        // only later, in onActivityCreated.
        loadingView.setOnRetryListener(() -> viewModel.reload());

        refreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);
        refreshLayout.setOnRefreshListener(() -> {
            // If refresh returns false, the spinner is cleared at once rather than waiting for a
            // page-state update.
            if (!viewModel.refresh(2)) {
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                navigateToPage(SettingsFragment.class);
                return true;
            case R.id.action_mark_read:
                // Marks all read in the view model and app-wide, then rebinds every row with
                // notifyDataSetChanged.
                viewModel.markAllRead();
                getApp().getNotifications().onAllNotificationsRead();
                adapter.notifyDataSetChanged();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
