/*
 * Shows a paged, pull-to-refresh list of profiles with follow toggling and an optional search
 * menu, leaving the actual request to subclasses through requestProfiles. loadProfiles guards
 * against overlapping or pointless loads with the loading and exhausted flags, and its callback
 * appends each page to the profiles list. The callback then either re-filters the whole list
 * locally or appends the new page to the adapter. When a page arrives with an empty query, an
 * unfiltered copy is kept in allProfiles, and restoreProfiles brings it back when search is
 * cleared or collapsed. onCreate builds the adapter that onCreateView later attaches, so it must
 * run first.
 */
package com.ralritec.app.ui.follow;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.views.SearchViewInterop;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Profile;
import com.ralritec.core.web.GetUsersProfileResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;

import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class FollowFragmentBase extends InfiniteScrollingFragment implements ProfileListAdapter.ProfileActionListener, SearchView.OnQueryTextListener
{
    protected SwipeRefreshLayout refreshLayout;
    protected ProfileListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * True while a request is in flight; loadProfiles returns early while it is set, so pages
     * never overlap.
     */
    private boolean loading;
    /**
     * Set when a page comes back short or the list is single-page; blocks further loads until a
     * pull-to-refresh or restoreProfiles clears it.
     */
    private boolean exhausted;

    protected LoadingView loadingView;
    protected TextView emptyView;

    protected boolean onboarding;
    /**
     * Every profile fetched so far, unfiltered; the adapter may show a filtered or transformed
     * view of it.
     */
    private List<Profile> profiles = new ArrayList<>();
    private MenuItem searchMenuItem;
    private SearchViewInterop searchView;
    /**
     * Last text seen by onQueryTextChange; getQuery prefers it over the search view's live text.
     */
    private String query;
    /**
     * Copy of profiles taken after a page loaded with an empty query and no local filtering; while
     * it is null, restoreProfiles does nothing.
     */
    private List<Profile> allProfiles;
    /**
     * Last submitted query, replayed into the search view when the options menu is rebuilt.
     */
    private String pendingQuery;

    /**
     * Case-insensitive substring match of names against getQuery; for example, the query "an"
     * keeps "Ann" and "Dan". A blank query returns the same list instance, not a copy.
     */
    private List<Profile> filterProfiles(List<Profile> profiles)
    {
        if (StringUtils.isBlank(getQuery()))
        {
            return profiles;
        }

        List<Profile> retVal = new ArrayList<>();
        for (Profile p : profiles)
        {
            if (p.getName().toLowerCase().contains(getQuery().toLowerCase()))
            {
                retVal.add(p);
            }
        }

        return retVal;
    }

    /**
     * Listeners for collapse and clear are attached only when the menu item exists, because both
     * go through it.
     */
    private void setupSearchView(SearchViewInterop searchView)
    {
        this.searchView = searchView;
        this.searchView.setOnQueryTextListener(this);
        if (searchMenuItem != null)
        {
            // A previously submitted query is put back without submitting (false), so
            // onQueryTextSubmit does not fire again on menu rebuild.
            if (pendingQuery != null)
            {
                this.searchView.resetView();
                searchMenuItem.expandActionView();
                this.searchView.setQuery(pendingQuery, false);
            }

            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem)
                {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem)
                {
                    restoreProfiles();
                    return true;
                }
            });

            this.searchView.setOnClearedListener(() -> restoreProfiles());
        }
    }

    /**
     * Copies the snapshot back into profiles so later pages append after it, and resets exhausted
     * so paging can resume.
     */
    private void restoreProfiles()
    {
        if (allProfiles != null)
        {
            profiles = new ArrayList<>(allProfiles);
            exhausted = false;
            adapter.setProfiles(allProfiles);
            if (adapter.getContentCount() > 0)
            {
                loadingView.setMode(0);
            }
            updateEmptyView();
        }
    }

    protected abstract boolean hasSearchMenu();

    protected int getEmptyMessageRes()
    {
        return R.string.followers_no_results;
    }

    @Override
    public void refreshNow()
    {
        // Emptying both the adapter and the fetched list makes getOffset start again from 0.
        super.refreshNow();
        exhausted = false;
        adapter.clear();
        profiles.clear();
    }

    @Override
    protected void fetchPage()
    {
        loadProfiles(false);
    }

    @Override
    public boolean allowsBackPress()
    {
        return onboarding;
    }

    @Override
    public boolean onQueryTextSubmit(String s)
    {
        getApp().getEventsLogger().logEvent(getScreenName() + "_search");
        pendingQuery = s;
        onQueryChanged();
        return false;
    }

    protected void onQueryChanged()
    {

    }

    protected boolean filtersLocally()
    {
        return isSinglePage();
    }

    protected boolean isSearchable()
    {
        return !onboarding;
    }

    protected int getLayoutRes()
    {
        return R.layout.fragment_follow;
    }

    protected ProfileListAdapter createAdapter()
    {
        return new ProfileListAdapter(getContext(), getApp().getUserManager().getUserId(), isSearchable());
    }

    public ProfileListAdapter getAdapter()
    {
        return adapter;
    }

    /**
     * The offset is the number of content rows already shown; for example, 40 rows means the next
     * request starts at index 40.
     */
    protected int getOffset(boolean refresh)
    {
        return refresh ? 0 : adapter.getContentCount();
    }

    protected int getPageSize()
    {
        return 20;
    }

    protected boolean isSinglePage()
    {
        return false;
    }

    /**
     * Lookup order: the stored query, then an empty string when no search view exists, then the
     * search view's current text.
     */
    protected String getQuery()
    {
        if (query != null)
        {
            return query;
        }
        else if (searchView == null)
        {
            return "";
        }
        else
        {
            return searchView.getQuery().toString();
        }
    }

    protected void onLoadError(GetUsersProfileResult result) {
    }

    protected boolean suppressesErrorView() {
        return false;
    }

    protected abstract void requestProfiles(boolean refresh, Response.Listener<GetUsersProfileResult> callback);

    protected List<Profile> transformProfiles(List<Profile> profiles) {
        return profiles;
    }

    @Override
    public void onProfileSelected(Profile profile)
    {
        getApp().getDataStore().register(profile);
        ProfileDestination target = ProfileDestination.create();
        target.withUser(profile);
        target.withSharedView(recyclerView.findViewHolderForAdapterPosition(adapter.indexOfProfile(profile)).itemView);
        navigateToDestination(target);
    }

    public void loadProfiles(final boolean refresh)
    {
        // With a request running or no pages left, only the pull-to-refresh spinner is stopped.
        if (loading || exhausted)
        {
            if (refresh)
            {
                refreshLayout.setRefreshing(false);
            }
            return;
        }

        loading = true;
        // Full-screen loading (mode 1) appears only for an empty list; otherwise an in-list
        // loading row is shown instead.
        loadingView.setMode(adapter.getContentCount() > 0 ? 0 : 1);
        updateEmptyView();

        if (!refresh && adapter.getContentCount() > 0)
        {
            adapter.setLoadingMode(1);
        }

        // The query is captured at request time, so the snapshot decision below reflects the query
        // this page was fetched for, not text typed since.
        final String q = getQuery();
        requestProfiles(refresh, result -> {
            loading = false;

            if (refresh)
            {
                refreshLayout.setRefreshing(false);
                // Old rows are cleared only once the refresh response arrives, so the previous
                // list stays visible while waiting.
                refreshNow();
            }

            if (result.isSuccessful())
            {
                // A page shorter than getPageSize ends paging; for example, 13 users with a page
                // size of 20.
                exhausted = isSinglePage() || result.getUsers().size() < getPageSize();
                profiles.addAll(result.getUsers());

                // Local filtering re-filters the whole accumulated list and replaces the adapter
                // content; otherwise only the new page is appended.
                if (filtersLocally())
                {
                    adapter.setProfiles(transformProfiles(filterProfiles(profiles)));
                }
                else
                {
                    adapter.addProfiles(transformProfiles(result.getUsers()));
                }

                if (q.isEmpty() && !filtersLocally())
                {
                    allProfiles = new ArrayList<>(profiles);
                }

                adapter.setLoadingMode(0);
                loadingView.setMode(0);
                updateEmptyView();
            }
            else
            {
                // The full-screen error (mode 2) appears only when nothing is shown and the
                // subclass does not suppress it; with rows present, the adapter's trailing row
                // switches to mode 3.
                loadingView.setMode(suppressesErrorView() || adapter.getContentCount() > 0 ? 0 : 2);
                adapter.setLoadingMode(adapter.getContentCount() > 0 ? 3 : 0);
                onLoadError(result);
            }
        });
    }

    protected void updateEmptyView()
    {
        if (emptyView != null)
        {
            emptyView.setText(getEmptyMessageRes());
            // The empty message is visible only when the loading view is idle, the adapter has no
            // items and no refresh is in progress.
            emptyView.setVisibility(loadingView.getMode() == 0 && adapter.getItemCount() == 0 && !refreshLayout.isRefreshing() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates the follow flag and follower count before the server answers; for example, 10
     * followers become 11. On failure the callback calls this again with isRevert true, which
     * flips them back to 10 without logging or sending another request.
     */
    protected void toggleFollow(Profile profile, boolean isRevert)
    {
        boolean follow = !profile.isFollowing();
        int adjustment = follow ? 1 : -1;

        profile.setIsFollowing(follow);
        profile.setFollowers(profile.getFollowers() + adjustment);

        adapter.notifyItemChanged(adapter.indexOfProfile(profile), "follow");

        if (isRevert)
        {
            return;
        }

        getApp().getEventsLogger().logEvent(getScreenName() + (follow ? "_follow" : "_unfollow"));
        WebService service = getApp().getWebService();
        String endpoint = follow ? "Profile/Follow" : "Profile/Unfollow";
        service.request(ServiceResult.class, endpoint, ParamMap.create()
                        .add("id", profile.getId()),
                result -> {
                    if (!result.isSuccessful())
                    {
                        // A fault of 1024 additionally shows the follow-limit snackbar before the
                        // revert.
                        if (result.getError().hasFault(1024))
                        {
                            Snackbar.make(getRootView(), R.string.snack_follow_limit_reached, Snackbar.LENGTH_SHORT).show();
                        }
                        toggleFollow(profile, true);
                    }
                });
    }

    @Override
    public void onFollowClicked(Profile user)
    {
        toggleFollow(user, false);
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Repeated text is ignored; returning false leaves the search view's default handling in
        // place.
        if (newText.equals(query))
        {
            return false;
        }

        query = newText;

        // Filtering here applies only when data is loaded and local filtering is on; server-side
        // searching waits for a submit.
        if (!profiles.isEmpty() && filtersLocally())
        {
            adapter.setProfiles(filterProfiles(profiles));
            updateEmptyView();
        }

        // Emptying the text also brings back the unfiltered snapshot, if one was taken.
        if (newText.isEmpty())
        {
            restoreProfiles();
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            onboarding = getArguments().getBoolean("is_onboarding", false);
        }

        // The adapter is created here rather than in onCreateView, so it and its rows persist
        // while the view is destroyed and rebuilt.
        adapter = createAdapter();
        adapter.setListener(this);
        if (hasSearchMenu())
        {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        if (hasSearchMenu())
        {
            inflater.inflate(R.menu.follow_menu, menu);
            searchMenuItem = menu.findItem(R.id.action_search);
            SearchViewInterop searchView = (SearchViewInterop) searchMenuItem.getActionView();
            if (searchView != null)
            {
                setupSearchView(searchView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(getLayoutRes(), container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        loadingView = rootView.findViewById(R.id.loading_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            loadingView.setLayout(R.layout.view_default_playground);
        }

        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setOnRetryListener(() -> loadProfiles(false));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        // exhausted is cleared first; otherwise loadProfiles would return at once after the last
        // page had loaded.
        refreshLayout.setOnRefreshListener(() -> {
            exhausted = false;
            loadProfiles(true);
        });
        refreshLayout.setColorSchemeResources(R.color.app_primary_color_700,
                R.color.app_primary_color,
                R.color.app_accent_color,
                R.color.app_accent_color_700);

        emptyView = rootView.findViewById(R.id.empty_view);

        // A load started before this view existed shows full-screen loading when no rows are shown
        // yet.
        if (loading && adapter.getContentCount() == 0)
        {
            loadingView.setMode(1);
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Detaches listeners and the adapter, so the adapter kept by the fragment no longer links
        // to the destroyed views.
        refreshLayout.setOnRefreshListener(null);
        recyclerView.setAdapter(null);
        loadingView.setOnRetryListener(null);

        if (searchView != null)
        {
            searchView.setOnQueryTextListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The continue action simply leaves the screen.
        if (item.getItemId() == R.id.action_continue)
        {
            goBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
