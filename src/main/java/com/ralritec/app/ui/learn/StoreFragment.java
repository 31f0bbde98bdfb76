/*
 * Shows the learn page as a paged list of server collections, with a second search mode that pages
 * through lesson search results. Two adapters are built once and swapped on one RecyclerView, and
 * each mode keeps its own in-flight and end-of-data flags so paging, pull-to-refresh and retry
 * share a single request path. Pages hold 20 entries, and a page shorter than that ends paging for
 * that mode. When the first collections request fails, the page falls back to a locally built
 * course list plus saved lessons read from the database. The search mode and query survive
 * recreation through the saved state bundle.
 */
package com.ralritec.app.ui.learn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.common.actions.MenuUtils;
import com.ralritec.app.ui.factory.lesson.LessonFactoryFragment;
import com.ralritec.app.ui.judge.JudgeTabFragment;
import com.ralritec.app.ui.judge.LearnJudgeTasksFragment;
import com.ralritec.app.views.SearchViewInterop;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.AppUnlockLevelState;
import com.ralritec.core.models.Collection;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.UserCourse;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.room.AppExecutors;
import com.ralritec.core.web.GetCollectionsResult;
import com.ralritec.core.web.ParamMap;

import app.bundle.BundleBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens to both adapters: item, collection, bookmark and unlock events from either list come
 * back to this fragment.
 */
public class StoreFragment extends InfiniteScrollingFragment implements CollectionListAdapter.CollectionActionListener
{
    private RecyclerView recyclerView;
    private CollectionListAdapter collectionAdapter;
    /**
     * Shown instead of collectionAdapter while searchMode is true; its items are reset whenever
     * the query changes.
     */
    private CollectionListAdapter.CollectionItemAdapter searchAdapter;
    private SwipeRefreshLayout refreshLayout;
    private Menu optionsMenu;
    private MenuItem searchMenuItem;
    private LoadingView loadingView;
    private View noResultsView;

    private SearchViewInterop searchView;
    /**
     * Set just before a request is sent and cleared in its callback, so a second load for the same
     * mode is dropped while one is in flight.
     */
    private boolean collectionsLoading;
    private boolean searchLoading;
    /**
     * Set once a page returns fewer than 20 entries; requestCollections returns at once while it
     * is set, until a refresh or a new query clears it.
     */
    private boolean collectionsEnd;
    private boolean searchEnd;
    private boolean searchMode;
    /**
     * Starts empty, and an empty query means collection mode; applySearchQuery compares against it
     * to skip repeat submits.
     */
    private String lastQuery = "";
    private boolean offlineFallback; // true when showing offline content because web service failed

    /**
     * The subclass adds no members: only its runtime type matters, tested with instanceof in
     * refreshContent.
     */
    private static class CourseItemList<E> extends ArrayList<E>
    {
        // Marks item lists built locally from the user's courses, so they are rebuilt instead of fetched.
    }

    /**
     * Adapters are made here and not in onCreateView, so loaded pages outlive view recreation and
     * are rebound to the new RecyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        collectionAdapter = new CollectionListAdapter();
        collectionAdapter.setListener(this);
        searchAdapter = new CollectionListAdapter.CollectionItemAdapter();
        searchAdapter.setItemLayoutRes(R.layout.view_collection_item_search);
        searchAdapter.setCourseLayoutRes(R.layout.view_collection_item_search_course);
        searchAdapter.setListener(this);
        setTitleRes(R.string.page_title_learn);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.store_menu, menu);

        // Both are kept for onPrepareOptionsMenu and setupSearchView, which read searchMenuItem
        // without a null check and so rely on this running first.
        optionsMenu = menu;
        searchMenuItem = menu.findItem(R.id.action_search);

        // Search stays hidden until the COMMUNITY_CHALLENGES level is unlocked.
        if (!getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.COMMUNITY_CHALLENGES))
        {
            searchMenuItem.setVisible(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // The action view can be null; when present, setupSearchView runs on every menu
        // preparation and registers its listeners again.
        SearchViewInterop v = (SearchViewInterop) searchMenuItem.getActionView();
        if (v != null)
        {
            setupSearchView(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_store, container, false);

        // Restored before the adapter is chosen, so a recreated page shows search results if
        // search was active; setupSearchView later uses lastQuery to re-expand the search box.
        if (savedInstanceState != null)
        {
            searchMode = savedInstanceState.getBoolean("searchMode", searchMode);
            lastQuery = savedInstanceState.getString("lastQuery", lastQuery);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(searchMode ? searchAdapter : collectionAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPreserveFocusAfterLayout(false);

        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        // Retry goes through the normal request path for whichever mode is current.
        loadingView.setOnRetryListener(() -> requestCollections(false));

        noResultsView = view.findViewById(R.id.no_results);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(
                R.color.app_primary_color_700,
                R.color.app_primary_color,
                R.color.app_accent_color,
                R.color.app_accent_color_700);
        // Clears only the current mode's data and end flag so paging restarts from the first page;
        // passing true leaves loadingView alone while the swipe spinner shows.
        refreshLayout.setOnRefreshListener(() ->
        {
            if (searchMode)
            {
                searchEnd = false;
                searchAdapter.resetItems();
            }
            else
            {
                collectionsEnd = false;
                collectionAdapter.clear();
            }
            requestCollections(true);
        });

        // When the view is rebuilt while a first page is still loading, loadingView goes back to
        // mode 1; a finished search with no items shows the no-results view instead.
        if ((!searchMode && collectionsLoading && collectionAdapter.isEmpty())
                || (searchMode && searchLoading && searchAdapter.isEmpty()))
        {
            loadingView.setMode(1);
        }
        else if (searchMode && searchEnd && searchAdapter.isEmpty())
        {
            noResultsView.setVisibility(View.VISIBLE);
        }

        // Unlock states are applied again because the levels may have changed while the view was
        // gone.
        if (collectionAdapter.getCollections() != null && !collectionAdapter.getCollections().isEmpty())
        {
            applyUnlockStates();
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (searchView != null)
        {
            // Detached so the search view stops calling into this fragment once its view is
            // destroyed.
            searchView.setOnQueryTextListener(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys must match those read back in onCreateView.
        outState.putBoolean("searchMode", searchMode);
        outState.putString("lastQuery", lastQuery);
    }

    /**
     * For each course info, the item is built only if the profile has a skill entry for it, using
     * learners as view count plus the user's progress and last progress date. Items are then
     * sorted by sortByRecent. With no profile the list is empty, but it is still a CourseItemList.
     */
    private List<Collection.Item> buildCourseItems()
    {
        List<Collection.Item> items = new CourseItemList<>();
        Profile p = getApp().getUserManager().getProfile();
        if (p == null)
        {
            return items;
        }

        for (CourseInfo ci : getApp().getAdManager().getCourseInfos())
        {
            UserCourse weInfo = p.getSkill(ci.getId());
            if (weInfo != null)
            {
                Collection.Item i = new Collection.Item(ci.getId(), ci.getName(), getApp().getWorkManager().getIconUrl(ci.getId()));
                i.setViewCount(ci.getLearners());
                i.setProgress(weInfo.getProgress());
                i.setDate(weInfo.getLastProgressDate());
                items.add(i);
            }
        }

        sortByRecent(items);

        return items;
    }

    private Collection buildCourseCollection(String name)
    {
        Collection coll = new Collection();
        coll.setName(name);
        coll.setItems(buildCourseItems());
        // Because its items are a CourseItemList, refreshContent rebuilds this collection locally
        // instead of fetching it.
        coll.setAsCourseList();

        return coll;
    }

    /**
     * Progress is set in place: from the profile's skill entry when there is one, otherwise from
     * the lifecycle helper. Without a profile the items are left untouched.
     */
    private void applyProgress(List<Collection.Item> items)
    {
        Profile p = getApp().getUserManager().getProfile();

        if (p == null)
        {
            return;
        }

        for (Collection.Item i : items)
        {
            UserCourse weInfo = p.getSkill(i.getId());
            if (weInfo != null)
            {
                i.setProgress(weInfo.getProgress());
            }
            else
            {
                i.setProgress(getApp().getLifecycleHelper().getProgress(i.getId()));
            }
        }
    }

    private void applyUnlockStates()
    {
        // Walks by index because applyUnlockState needs the position to replace the row;
        // collections with ids other than -20 and 16 are left as they are.
        for (int i = 0; i < collectionAdapter.getCollections().size(); i++)
        {
            Collection c = collectionAdapter.getCollections().get(i);
            if (c.getId() == -20)
            {
                applyUnlockState(c, i, AppUnlockLevel.CODE_COACH);
            }
            else if (c.getId() == 16)
            {
                applyUnlockState(c, i, AppUnlockLevel.COMMUNITY_CHALLENGES);
            }
        }
    }

    /**
     * Called on each menu preparation, so the listeners below are replaced each time rather than
     * stacked.
     */
    private void setupSearchView(SearchViewInterop v)
    {
        searchView = v;

        // Hint
        searchView.setQueryHint(getString(R.string.discussion_search_hint));
        // Search view width
        searchView.setMaxWidth(android.R.attr.width);
        // Restore last query
        if (!lastQuery.isEmpty())
        {
            // Re-expands the action item and restores the text without submitting it, then hides
            // the other menu items as a manual expand would.
            searchView.resetView();
            searchMenuItem.expandActionView();
            searchView.setQuery(lastQuery, false);

            MenuUtils.setMenuItemsVisibility(this, optionsMenu, searchMenuItem, false);
        }

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                MenuUtils.setMenuItemsVisibility(StoreFragment.this, optionsMenu, searchMenuItem, true);
                // Collapsing the search box applies the empty query, which leaves search mode and
                // shows the collections again.
                applySearchQuery("");

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                MenuUtils.setMenuItemsVisibility(StoreFragment.this, optionsMenu, searchMenuItem, false);

                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                applySearchQuery(query);

                // Returning false leaves the submit to the SearchView's default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });

        // Clearing the box resets the page to collection mode just as collapsing does.
        searchView.setOnClearedListener(() -> applySearchQuery(""));
    }

    /**
     * Serves both modes and every caller: paging, retry, pull-to-refresh, new queries and
     * refreshNow. The mode is read once at entry.
     */
    private void requestCollections(final boolean pullToRefresh)
    {
        final boolean search = searchMode;

        if (search)
        {
            // The end flag stops further pages; the in-flight flag drops a duplicate call and only
            // stops the swipe spinner it may have started.
            if (searchEnd)
            {
                return;
            }
            if (searchLoading)
            {
                refreshLayout.setRefreshing(false);
                return;
            }

            searchLoading = true;
            // With items already shown, the list footer goes to mode 1; with none and no swipe,
            // the whole-page loadingView goes to mode 1 and no-results is hidden.
            if (!searchAdapter.isEmpty())
            {
                searchAdapter.setLoadingMode(1);
            }
            else if (!pullToRefresh)
            {
                loadingView.setMode(1);
                noResultsView.setVisibility(View.GONE);
            }

            // Paging resumes from the last item's id and the current content count, 20 at a time;
            // after two full pages, index is 40.
            getApp().getWebService().request(GetCollectionsResult.class,
                    "SearchLessons",
                    ParamMap.create()
                            .add("query", lastQuery)
                            .add("fromId", searchAdapter.getLastItemId())
                            .add("index", searchAdapter.getContentCount())
                            .add("count", 20),
                    result ->
                    {
                        searchLoading = false;
                        if (result.isSuccessful())
                        {
                            searchAdapter.addItems(result.getLessons());
                            loadingView.setMode(0);

                            // A 20-item page keeps paging with footer mode 2; a 13-item page sets
                            // searchEnd and footer mode 0, and an empty adapter at that point
                            // shows no-results.
                            searchEnd = result.getLessons().size() < 20;
                            searchAdapter.setLoadingMode(searchEnd ? 0 : 2);
                            if (searchEnd && searchAdapter.isEmpty())
                            {
                                noResultsView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // On failure, existing results keep footer mode 3 with loadingView at
                            // mode 0; with nothing shown, loadingView goes to mode 2.
                            if (!searchAdapter.isEmpty())
                            {
                                searchAdapter.setLoadingMode(3);
                                loadingView.setMode(0);
                            }
                            else
                            {
                                loadingView.setMode(2);
                                noResultsView.setVisibility(View.GONE);
                            }
                        }

                        refreshLayout.setRefreshing(false);
                    });
        }
        else
        {
            if (offlineFallback && !getApp().getWebService().isNetworkAvailable() && !collectionAdapter.isEmpty())
            {
                // Don't wipe out an offline collection if we can't load due to network.
                return;
            }

            // No-results belongs to search, so it is hidden for any collections request.
            noResultsView.setVisibility(View.GONE);

            if (collectionsEnd)
            {
                return;
            }
            if (collectionsLoading)
            {
                refreshLayout.setRefreshing(false);
                return;
            }

            // Leaving the fallback wipes the locally built content first, so the request below
            // starts from an empty adapter with fromId and index of the first page.
            if (offlineFallback)
            {
                collectionAdapter.clear();
                offlineFallback = false;
            }

            collectionsLoading = true;
            if (!collectionAdapter.isEmpty())
            {
                collectionAdapter.setLoadingMode(1);
            }
            else if (!pullToRefresh)
            {
                loadingView.setMode(1);
            }

            // Resolved before sending, so the callback reuses the same name for the replaced or
            // fallback course collection.
            final String myCoursesCollName = getString(R.string.course_picker_header_my_courses);

            getApp().getWebService().request(GetCollectionsResult.class,
                    "GetCollections",
                    ParamMap.create()
                            .add("fromId", collectionAdapter.getLastCollectionId())
                            .add("index", collectionAdapter.getContentCount())
                            .add("count", 20),
                    result ->
                    {
                        collectionsLoading = false;
                        if (result.isSuccessful())
                        {
                            List<Collection> colls = result.getCollections();
                            // During onboarding, the server collections are shown as sent, with no
                            // course list swap and no progress.
                            if (!isOnboardingFlow())
                            {
                                // Only the first page swaps the server's id -1 collection for the
                                // local course list.
                                if (collectionAdapter.isEmpty())
                                {
                                    colls = replaceMyCoursesCollection(result.getCollections(), myCoursesCollName);
                                }

                                for (Collection coll : colls)
                                {
                                    applyProgress(coll.getItems());
                                }
                            }

                            collectionAdapter.addCollections(colls);
                            applyUnlockStates();

                            loadingView.setMode(0);

                            // A page of 20 collections keeps paging with footer mode 2; a page of
                            // 7 ends it with footer mode 0.
                            collectionsEnd = result.getCollections().size() >= 20 ? false : true;
                            collectionAdapter.setLoadingMode(collectionsEnd ? 0 : 2);
                        }
                        else if (collectionAdapter.isEmpty())
                        {
                            // A failed first page gets the local course list at once.
                            // offlineFallback is set before loadOfflineCollection because its
                            // main-thread step checks the flag, and the next request clears this
                            // content.
                            collectionAdapter.addCollection(buildCourseCollection(myCoursesCollName));
                            offlineFallback = true;
                            loadOfflineCollection();

                            collectionAdapter.setLoadingMode(3);
                            loadingView.setMode(0);
                        }
                        else
                        {
                            collectionAdapter.setLoadingMode(3);
                            loadingView.setMode(0);
                        }

                        refreshLayout.setRefreshing(false);
                    });
        }
    }

    /**
     * Reads all saved user lessons on the disk executor, then adds them as one collection of type
     * -1 on the main thread.
     */
    private void loadOfflineCollection()
    {
        // The main-thread step adds nothing if a type -1 collection already exists, so repeated
        // fallbacks add no duplicate. It also adds nothing if the fallback ended meanwhile or no
        // lessons are saved.
        AppExecutors dbp = App.getInstance().getDbProvider();
        dbp.getDiskExecutor().execute(() ->
        {
            // The list is raw, so the lessons go into the collection unchecked.
            final List userLessons = AppDatabase.getInstance(getContext(), dbp).getUserLessonDao().getAllItems();
            dbp.getMainThreadExecutor().execute(() ->
            {
                for (Collection coll : collectionAdapter.getCollections())
                {
                    if (coll.getType() == -1)
                    {
                        return;
                    }
                }

                if (offlineFallback && userLessons != null && userLessons.size() > 0)
                {
                    Collection coll = new Collection();
                    coll.setName(getString(R.string.store_collection_available_offline));
                    coll.setItems(userLessons);
                    coll.setType(-1);

                    collectionAdapter.addCollection(coll);
                }
            });
        });
    }

    /**
     * Works on a copy, so the server's list is not changed; only the first id -1 entry is swapped,
     * and a list without one comes back unchanged.
     */
    private List<Collection> replaceMyCoursesCollection(List<Collection> colls, String myCoursesCollName)
    {
        List<Collection> adapterColls = new ArrayList<>(colls);

        for (int i = 0; i < adapterColls.size(); i++)
        {
            if (adapterColls.get(i).getId() == -1)
            {
                adapterColls.set(i, buildCourseCollection(myCoursesCollName));
                break;
            }
        }

        return adapterColls;
    }

    /**
     * Dated items come first, newest first; undated items follow, most viewed first. For example,
     * two undated items with 500 and 80 views sort as 500, then 80.
     */
    private void sortByRecent(List<Collection.Item> items)
    {
        Collections.sort(items, (i1, i2) ->
        {
            if (i1.getDate() == null && i2.getDate() == null)
            {
                return Integer.valueOf(i2.getViewCount()).compareTo(i1.getViewCount());
            }
            else if (i1.getDate() == null)
            {
                return 1;
            }
            else if (i2.getDate() == null)
            {
                return -1;
            }

            return i2.getDate().compareTo(i1.getDate());
        });
    }

    /**
     * Focus is cleared even for a repeat query. A new query resets search results and swaps
     * adapters; an empty query returns to the collection adapter, whose pages were kept. fetchPage
     * then requests in the new mode, which does nothing for collections if collectionsEnd is
     * already set.
     */
    private void applySearchQuery(String query)
    {
        searchView.clearFocus();

        if (query.equals(lastQuery))
        {
            return;
        }

        searchEnd = false;
        searchAdapter.resetItems();
        searchMode = !query.isEmpty();
        lastQuery = query;
        recyclerView.setAdapter(searchMode ? searchAdapter : collectionAdapter);

        loadingView.setMode(0);
        noResultsView.setVisibility(View.GONE);

        if (searchMode)
        {
            // Logged only when entering or changing a search, never when leaving one.
            getApp().getEventsLogger().logEvent("learn_search");
        }

        fetchPage();
    }

    /**
     * A level that is not unlocked gives LOCKED. An unlocked level gives TO_UNLOCK when canAccess
     * is true, else ALREADY_UNLOCKED. The collection is changed in place and then replaced at its
     * index so its row is rebound.
     */
    private void applyUnlockState(Collection c, int index, AppUnlockLevel level)
    {
        if (getApp().getLessonProgressManager().isLevelUnlocked(level))
        {
            if (getApp().getLessonProgressManager().canAccess(level))
            {
                c.setUnlockLevelState(AppUnlockLevelState.TO_UNLOCK);
            }
            else
            {
                c.setUnlockLevelState(AppUnlockLevelState.ALREADY_UNLOCKED);
            }
        }
        else
        {
            c.setUnlockLevelState(AppUnlockLevelState.LOCKED);
        }

        collectionAdapter.replaceCollection(c, index);
    }

    /**
     * Clears both modes' data and end flags, but only fetches the page for the mode now shown.
     */
    @Override
    public void refreshNow()
    {
        super.refreshNow();

        searchEnd = false;
        collectionsEnd = false;

        collectionAdapter.clear();
        searchAdapter.resetItems();

        fetchPage();
    }

    @Override
    public boolean onBackPressed()
    {
        // In search mode, back clears the query and scrolls up instead of leaving the page.
        if (searchMode)
        {
            searchView.setQuery("", true);
            recyclerView.scrollTo(0, 0);
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Course lists and course collections, except type 3, get fresh items. Lists built locally are
     * rebuilt at once; server lists fetch their first 20 items again, and a null result or lesson
     * list is ignored. The base refresh runs after the requests are sent, not after they finish.
     */
    @Override
    public void refreshContent()
    {
        for (Collection coll : collectionAdapter.getCollections())
        {
            if ((coll.isCourseList() || coll.isCourseCollection()) && coll.getType() != 3)
            {
                if (coll.getItems() instanceof CourseItemList)
                {
                    coll.setItems(buildCourseItems());
                }
                else
                {
                    getApp().getWebService().request(GetCollectionsResult.class,
                            "GetCollectionItems",
                            ParamMap.create()
                                    .add("collectionId", coll.getId())
                                    .add("fromId", null)
                                    .add("index", 0)
                                    .add("count", 20),
                            result ->
                            {
                                if (result != null && result.getLessons() != null)
                                {
                                    if (!isOnboardingFlow())
                                    {
                                        applyProgress(result.getLessons());
                                    }

                                    coll.setItems(result.getLessons());
                                    // The position is looked up when the reply arrives, and the
                                    // payload lets the adapter update just that collection's
                                    // contents.
                                    collectionAdapter.notifyItemChanged(
                                            collectionAdapter.getCollections().indexOf(coll),
                                            CollectionListAdapter.PAYLOAD_COLLECTION_CHANGED);
                                }
                            });
                }
            }
        }

        super.refreshContent();
    }

    /**
     * The base class's paging hook; every page, in either mode, is loaded through
     * requestCollections.
     */
    @Override
    protected void fetchPage()
    {
        requestCollections(false);
    }

    @Override
    protected String getImpressionKey()
    {
        return "LearnPage";
    }

    /**
     * Load-more from the list footer uses the same path as the first page.
     */
    @Override
    public void onLoadMore()
    {
        fetchPage();
    }

    /**
     * Coming-soon items are ignored. Each item type opens its own page, and unmatched types do
     * nothing. Type 6 navigation is passed to runAfterLoad under the "CodeCoach" key instead of
     * running at once.
     */
    @Override
    public void onItemClicked(Collection.Item item)
    {
        if (item.isComingSoon())
        {
            return;
        }

        searchView.clearFocus();
        switch (item.getItemType())
        {
            case 1:
            {
                getApp().getEventsLogger().logEvent("learn_open_course");
                navigateToPageWithBundle(CourseFragment.class, CourseFragment.createArgsWithName(item.getId(), item.getName()));
                return;
            }
            case 3:
            {
                getApp().getEventsLogger().logEvent("learn_open_course_lesson");
                BundleBuilder b = new BundleBuilder();
                b.putInt("lesson_id", item.getId());
                navigateToPageWithBundle(CourseLessonTabFragment.class, b.getBundle());
                return;
            }
            case 2:
            {
                getApp().getEventsLogger().logEvent("learn_open_lesson");
                BundleBuilder b = new BundleBuilder();
                b.putInt("lesson_id", item.getId());
                b.putString("lesson_name", item.getName());
                navigateToPageWithBundle(LessonFragment.class, b.getBundle());
                return;
            }
            case 5:
            {
                getApp().getEventsLogger().logEvent("learn_open_course_collection");
                BundleBuilder b = new BundleBuilder();
                b.putInt("collection_id", item.getId());
                // Unlike the course page, the collection page gets a display flag of true here.
                b.putBoolean("collection_display_type", true);
                b.putString("collection_name", item.getName());
                navigateToPageWithBundle(CollectionFragment.class, b.getBundle());
                return;
            }
            case 4:
            {
                getApp().getEventsLogger().logEvent("learn_open_lesson_factory");
                navigateToPage(LessonFactoryFragment.class);
                return;
            }
            case 6:
            {
                runAfterLoad("CodeCoach", () ->
                {
                    BundleBuilder bundle = new BundleBuilder();

                    bundle.putInt("task_id", item.getId());
                    bundle.putString("task_name", item.getName());

                    navigateToPageWithBundle(JudgeTabFragment.class, bundle.getBundle());
                });
            }
        }
    }

    /**
     * Uses the same collection ids as applyUnlockStates, but only records the unlock in settings;
     * no row state is changed here.
     */
    @Override
    public void onUnlockRequested(int collectionId)
    {
        if (collectionId == -20)
        {
            getApp().getSettings().unlockLevel(AppUnlockLevel.CODE_COACH);
        }
        else if (collectionId == 16)
        {
            getApp().getSettings().unlockLevel(AppUnlockLevel.COMMUNITY_CHALLENGES);
        }
    }

    @Override
    public void onBookmarksClicked()
    {
        getApp().getEventsLogger().logEvent("learn_open_bookmarks");
        navigateToPage(BookmarksFragment.class);
    }

    /**
     * Type -1 is the offline collection from loadOfflineCollection and opens bookmarks. Types 1
     * and 4 open a collection page by id, type 2 opens the course list by name only, and type 3
     * goes through runAfterLoad. Other types do nothing.
     */
    @Override
    public void onCollectionClicked(Collection collection)
    {
        BundleBuilder bundle;
        switch (collection.getType())
        {
            case -1:
            {
                getApp().getEventsLogger().logEvent("learn_view_more_offline");
                navigateToPage(BookmarksFragment.class);
                break;
            }
            case 1:
            case 4:
            {
                getApp().getEventsLogger().logEvent("learn_view_more");
                bundle = new BundleBuilder();
                bundle.putInt("collection_id", collection.getId());
                bundle.putString("collection_name", collection.getName());
                navigateToPageWithBundle(CollectionFragment.class, bundle.getBundle());
                break;
            }
            case 2:
            {
                getApp().getEventsLogger().logEvent("learn_view_more_courses");
                bundle = new BundleBuilder();
                bundle.putString("collection_name", collection.getName());
                navigateToPageWithBundle(CourseListFragment.class, bundle.getBundle());
                break;
            }
            case 3:
            {
                runAfterLoad("CodeCoach", () -> navigateToPage(LearnJudgeTasksFragment.class));
                break;
            }
        }
    }
}
