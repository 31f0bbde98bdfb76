/*
 * Shows a paged list or grid of collection items from the web service, 20 per request, and opens
 * the matching screen when an item is tapped. onCreate reads the arguments and picks the adapter
 * layouts, and onCreateView builds the list, loading view and pull-to-refresh. loadPage is guarded
 * by the loading and endReached flags and sends a request through requestCollections;
 * onCollectionsLoaded then appends the page, applies progress and decides whether more pages
 * remain. The request name and parameters depend on showAdditionals and the current search query,
 * so search changes reset the list through reload. Lessons opened from the grid report back
 * through onActivityResult, which marks seen items complete.
 */
package com.ralritec.app.ui.learn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.ralritec.R;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.views.SearchViewInterop;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.Collection;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.UserCourse;
import com.ralritec.core.web.GetCollectionsResult;
import com.ralritec.core.web.ParamMap;

import app.bundle.BundleBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own adapter item listener and search text listener, while the base class drives
 * paging through fetchPage and onLoadMore.
 */
public class CollectionFragment extends InfiniteScrollingFragment implements CollectionListAdapter.CollectionItemListener, SearchView.OnQueryTextListener {

    protected TextView noResultsView;
    protected CollectionListAdapter.CollectionItemAdapter adapter;

    protected LoadingView loadingView;

    private RecyclerView recyclerView;
    private SearchViewInterop searchView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Sent as collectionId or courseId in requests; Collection.isCourseCollection on it also
     * selects the course layout, the menu and the refreshContent path.
     */
    private int collectionId;

    /**
     * True gives a grid whose column count comes from lesson_items_per_row; false gives a
     * single-column list with search layouts and the search menu.
     */
    private boolean gridMode;
    /**
     * loading blocks overlapping requests and endReached stops requests after a short page;
     * refreshNow clears both.
     */
    private boolean loading;
    private boolean endReached;
    /**
     * When set, requests go to the additional lessons endpoint with the course id and the query.
     */
    private boolean showAdditionals;
    /**
     * Last text reported by the search view, null until its first change; it outlives the view so
     * setupSearch can restore it.
     */
    private String searchQuery;

    /**
     * Takes each item's progress from the profile skill with the same id, falling back to the
     * lifecycle helper's stored value; with no profile, items keep their delivered progress.
     */
    private void applyProgress(List<Collection.Item> items) {
        Profile profile = getApp().getUserManager().getProfile();
        if (profile != null) {
            for (Collection.Item item : items) {
                UserCourse course = profile.getSkill(item.getId());
                if (course != null) {
                    item.setProgress(course.getProgress());
                } else {
                    item.setProgress(getApp().getLifecycleHelper().getProgress(item.getId()));
                }
            }
        }
    }

    /**
     * A restored non-empty query re-expands the action and sets the text with submit false, so no
     * request is sent here.
     */
    private void setupSearch(MenuItem item) {
        searchView = (SearchViewInterop) item.getActionView();
        if (searchView == null) {
            return;
        }

        searchView.setOnQueryTextListener(this);
        if (searchQuery != null && !searchQuery.isEmpty()) {
            searchView.resetView();
            item.expandActionView();
            searchView.setQuery(searchQuery, false);
        }

        // The close button only clears the text; clearing a non-empty query makes
        // onQueryTextChange reload the list.
        View closeBtn = searchView.findViewById(R.id.search_close_btn);
        if (closeBtn != null) {
            closeBtn.setOnClickListener((v) -> {
                searchView.setQuery("", false);
            });
        }
        // The search item stays hidden until the community challenges level is unlocked.
        item.setVisible(getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.COMMUNITY_CHALLENGES));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, collectionId stays 0 and gridMode false; loadTitle reads the
        // arguments, so it is only called inside this check.
        if (getArguments() != null) {
            collectionId = getArguments().getInt("collection_id");
            gridMode = getArguments().getBoolean("collection_display_type");
            showAdditionals = getArguments().getBoolean("show_additionals");
            loadTitle();
        }

        // Grid mode keeps the adapter's default layouts, while list mode swaps in search layouts
        // and picks a user course layout for course collections.
        if (gridMode) {
            adapter = new CollectionListAdapter.CollectionItemAdapter();
        } else {
            adapter = new CollectionListAdapter.CollectionItemAdapter();
            adapter.setItemLayoutRes(R.layout.view_collection_item_search);
            adapter.setCourseLayoutRes(Collection.isCourseCollection(collectionId) ? R.layout.view_collection_item_course_user : R.layout.view_collection_item_search_course);
        }

        adapter.setListener(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_collection, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(gridMode ? new GridLayoutManager(getContext(), getResources().getInteger(R.integer.lesson_items_per_row)) : new LinearLayoutManager(getContext()));

        if (gridMode) {
            int padding = (int) getResources().getDimension(R.dimen.lesson_squares_recyclerview_padding);
            recyclerView.setPadding(padding, padding, padding, padding);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Spans exist only on the grid layout manager, so the lookup is installed only in grid
        // mode.
        if (gridMode) {
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int index) {
                    // Items of this view type take the whole row
                    return adapter.getItemViewType(index) == -2147483606 ? getResources().getInteger(R.integer.lesson_items_per_row) : 1;
                }
            });
        }

        noResultsView = (TextView) root.findViewById(R.id.no_results);
        loadingView = (LoadingView) root.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        // Retry resends the current page without forcing, so an empty list shows the full loading
        // view again.
        loadingView.setOnRetryListener(() -> {
            loadPage(false);
        });

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);
        // Pull-to-refresh clears state and items first, then forces a load so the swipe spinner
        // replaces the full loading view.
        refreshLayout.setOnRefreshListener(() -> {
            refreshNow();
            loadPage(true);
        });

        // Restores the no results and loading states when the view is rebuilt while the fragment's
        // fields survive.
        if (endReached && adapter.isEmpty()) {
            noResultsView.setVisibility(View.VISIBLE);
        }

        if (loading) {
            loadingView.setMode(1);
        }
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The follow menu and search are offered only for list-mode collections that are not
        // course collections.
        if (!gridMode && !Collection.isCourseCollection(collectionId)) {
            inflater.inflate(R.menu.follow_menu, menu);
            setupSearch(menu.findItem(R.id.action_search));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1899 is the request code onItemClicked uses for lessons, and seen lesson ids return in
        // the seen_lessons extra; only grid mode applies them.
        if (requestCode == 1899 && resultCode == Activity.RESULT_OK) {
            ArrayList<Integer> seenIds = data.getIntegerArrayListExtra("seen_lessons");
            if (!gridMode || seenIds == null) {
                return;
            }

            // Marks items seen for the first time as complete; for example, 3 newly seen items out
            // of 12 content items add 3 / 12 = 0.25 to the collection's progress.
            int passedLessons = 0;
            for (Collection.Item item : adapter.getItems()) {
                if (seenIds.contains(item.getId()) && item.getProgress() == 0f) {
                    if (item.getProgress() < 1f) {
                        passedLessons += 1;
                    }
                    item.setProgress(1f);
                    adapter.updateItem(item);
                }
            }
            // During onboarding, items are updated on screen but no progress or seen state is
            // stored.
            if (!isOnboardingFlow()) {
                getApp().getLifecycleHelper().addProgress(collectionId, (float) passedLessons / adapter.getContentCount());
                getApp().getLifecycleHelper().markLessonsSeen(collectionId, seenIds);
            }
        }
    }

    /**
     * Additional lessons take precedence over search, and a non-empty query picks the search
     * endpoint.
     */
    protected String getRequestName() {
        if (showAdditionals) {
            return "GetCourseAdditionalLessons";
        }
        return !getSearchQuery().isEmpty() ? "SearchLessons" : "GetCollectionItems";
    }

    /**
     * Uses the same branch order as getRequestName so each endpoint gets its own parameters;
     * requestCollections adds the paging parameters.
     */
    protected ParamMap buildParams() {
        if (showAdditionals) {
            return ParamMap.create().add("courseId", collectionId).add("query", getSearchQuery());
        }

        if (!getSearchQuery().isEmpty()) {
            return ParamMap.create().add("query", getSearchQuery());
        }
        return ParamMap.create().add("collectionId", collectionId);
    }

    /**
     * Prefers the stored query, then the live search view text, and otherwise returns an empty
     * string, so callers never get null.
     */
    protected String getSearchQuery() {
        if (searchQuery != null) {
            return searchQuery;
        }
        return searchView == null ? "" : searchView.getQuery().toString();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the listener from the destroyed view, while searchQuery is kept for
        // setupSearch.
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }
    }

    /**
     * Uses the collection_name argument if present; otherwise it asks GetCollection and sets the
     * title only on success with a non-null collection.
     */
    protected void loadTitle() {
        String name = getArguments().getString("collection_name");
        if (name == null) {
            getApp().getWebService().request(GetCollectionsResult.class, "GetCollection", ParamMap.create().add("id", collectionId),
                    result -> {
                        if (result.isSuccessful() && result.getCollection() != null) {
                            setTitle(result.getCollection().getName());
                        }
                    });
        } else {
            setTitle(name);
        }
    }

    /**
     * Resets the paging flags and empties the adapter, so the next loadPage starts at index 0 with
     * no last id.
     */
    @Override
    public void refreshNow() {
        super.refreshNow();
        loading = false;
        endReached = false;
        adapter.clearItems();
    }

    /**
     * Used after search changes to start over from the first page at once.
     */
    protected void reload() {
        refreshNow();
        fetchPage();
    }

    @Override
    protected void fetchPage() {
        loadPage(false);
    }

    /**
     * Does nothing once the end is reached; while a request is in flight it only stops the swipe
     * spinner. A forced load into an empty list skips the full-screen loading view.
     */
    private void loadPage(boolean forced) {
        if (endReached) {
            return;
        }

        if (loading) {
            refreshLayout.setRefreshing(false);
            return;
        }

        loading = true;
        if (!adapter.isEmpty()) {
            adapter.setLoadingMode(1);
        } else if (!forced) {
            loadingView.setMode(1);
            noResultsView.setVisibility(View.GONE);
        }

        // The next page is keyed by both the last loaded item id and the number of items already
        // loaded.
        requestCollections(adapter.getLastItemId(), adapter.getContentCount(), this::onCollectionsLoaded);
    }

    /**
     * The count of 20 must match the short-page check in onCollectionsLoaded and refreshContent.
     */
    private void requestCollections(Integer startId, int startIndex, Response.Listener<GetCollectionsResult> listener) {
        getApp().getWebService().request(GetCollectionsResult.class, getRequestName(), buildParams()
                .add("fromId", startId).add("index", startIndex).add("count", 20), listener);
    }

    /**
     * On failure with items already shown, they are kept and the footer is set to mode 3; with an
     * empty list the loading view switches to mode 2. The swipe spinner stops in every case.
     */
    protected void onCollectionsLoaded(GetCollectionsResult response) {
        loading = false;
        if (response.isSuccessful()) {
            if (!isOnboardingFlow()) {
                // Progress is applied before adding, so the adapter binds the items with their
                // progress values.
                applyProgress(response.getLessons());
            }
            adapter.addItems(response.getLessons());
            loadingView.setMode(0);
            // A page shorter than the requested count means there is nothing more to load
            endReached = response.getLessons().size() < 20;
            adapter.setLoadingMode(endReached ? 0 : 2);

            if (endReached && adapter.isEmpty()) {
                noResultsView.setVisibility(View.VISIBLE);
            }
        } else if (!adapter.isEmpty()) {
            adapter.setLoadingMode(3);
            loadingView.setMode(0);
        } else {
            noResultsView.setVisibility(View.GONE);

            loadingView.setMode(2);
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoadMore() {
        fetchPage();
    }

    /**
     * Uses the resource value rather than spanCount, so the grid follows lesson_items_per_row.
     */
    @Override
    public void onGridSpanChanged(final int spanCount) {
        super.onGridSpanChanged(spanCount);
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(getResources().getInteger(R.integer.lesson_items_per_row));
            }
        }
    }

    /**
     * Only course collections are refetched, and the first page replaces the items instead of
     * being appended. On failure only the loading flag is cleared, and the current items and
     * spinner stay as they are.
     */
    @Override
    public void refreshContent() {
        super.refreshContent();
        if (Collection.isCourseCollection(collectionId)) {
            loading = true;
            endReached = false;
            requestCollections(null, 0, response -> {
                loading = false;
                if (response.isSuccessful()) {
                    if (!isOnboardingFlow()) {
                        applyProgress(response.getLessons());
                    }
                    adapter.replaceItems(response.getLessons());
                    loadingView.setMode(0);
                    endReached = response.getLessons().size() < 20;

                    adapter.setLoadingMode(endReached ? 0 : 2);

                    if (endReached && adapter.isEmpty()) {
                        noResultsView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        getApp().getEventsLogger().logEvent(getScreenName() + "_search");
        reload();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        String oldQuery = searchQuery;
        searchQuery = newText;
        // Reloads only when a previous query is cleared: "abc" to "" reloads, but the first change
        // from null or "" to "a" only stores the text until submit.
        boolean shouldReload = oldQuery != null &&  !oldQuery.equals(newText) && newText.isEmpty();
        if (shouldReload) {
            reload();
        }
        return false;
    }

    @Override
    public void onItemClicked(Collection.Item item) {
        // Coming-soon items are ignored. Type 1 opens a course, 2 opens a lesson for result 1899,
        // 3 opens a course lesson, 5 opens a nested collection in grid mode, and other types do
        // nothing.
        if (item.isComingSoon()) {
            return;
        }
        switch (item.getItemType()) {
            case 1:
                getApp().getEventsLogger().logEvent("learn_collection_open_course");
                navigateToPageWithBundle(CourseFragment.class, CourseFragment.createArgsWithName(item.getId(), item.getName()));
                break;
            case 2:
                getApp().getEventsLogger().logEvent("learn_collection_open_lesson");
                BundleBuilder args = new BundleBuilder();
                args.putInt("lesson_id", item.getId());
                args.putString("lesson_name", item.getName());
                navigateForResultWithBundle(LessonFragment.class, args.getBundle(), 1899);
                break;
            case 3:
                getApp().getEventsLogger().logEvent("learn_collection_open_course_lesson");
                BundleBuilder args2 = new BundleBuilder();
                args2.putInt("lesson_id", item.getId());
                navigateToPageWithBundle(CourseLessonTabFragment.class, args2.getBundle());
                break;
            case 5:
                BundleBuilder builder = new BundleBuilder();
                builder.putInt("collection_id", item.getId());
                builder.putBoolean("collection_display_type", true);
                builder.putString("collection_name", item.getName());
                navigateToPageWithBundle(CollectionFragment.class, builder.getBundle());
                break;
        }
    }
}
