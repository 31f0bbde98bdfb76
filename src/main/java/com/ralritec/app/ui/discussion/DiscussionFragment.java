/*
 * Shows a scrollable list of discussion posts that the DiscussionFeedLoader view model supplies,
 * with a tag-suggesting search box, a sort spinner, pull-to-refresh and a button that starts a new
 * post. onCreate reads the arguments and builds the list adapter, and onCreateView binds the views
 * and their listeners. onActivityCreated then obtains the view model, observes its feed and state,
 * and passes it the profile, sort order or query. The menu callbacks hand over the search item,
 * and setupSearchView wires that item to search(), which pushes query changes into the view model.
 * The fields searchQuery, viewModel and lastState carry state between these callbacks.
 */
package com.ralritec.app.ui.discussion;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralritec.R;
import com.ralritec.app.ui.auth.LoginFragment;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.base.ItemListAdapter;
import com.ralritec.app.ui.common.actions.MenuUtils;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.navigation.SimpleDestination;
import com.ralritec.app.ui.common.widgets.FabController;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.app.views.RecyclerViewHeader;
import com.ralritec.app.views.SearchViewInterop;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Item;
import com.ralritec.core.models.Post;

import app.bundle.BundleBuilder;
import app.bundle.TagSuggester;

import java.util.List;

/**
 * A list screen that receives item actions from its adapter and the button clicks from
 * FabController, and keeps its data in a view model that outlives the view.
 */
public class DiscussionFragment extends InfiniteScrollingFragment implements ItemListAdapter.ItemActionListener, FabController.FabClient {
    /**
     * Created in onCreate, before any view exists, so it outlives view recreation and is attached
     * again to each new RecyclerView in onCreateView.
     */
    protected PostListAdapter discussionAdapter;
    private SearchViewInterop searchView;
    private MenuItem searchMenuItem;
    private Menu optionsMenu;
    /**
     * Null until onActivityCreated runs, which is why refreshNow and fetchPage check it first.
     */
    private DiscussionFeedLoader viewModel;

    /**
     * Current search query, initially taken from the arguments.
     */
    private String searchQuery = "";
    /**
     * Set only when the arguments contain "initial_query". It makes collapsing the search item
     * clear the back stack instead of reloading all items.
     */
    private boolean openedWithQuery;
    /**
     * Null when the arguments lack "profile_id" or hold -1. When non-null, the header and the
     * options menu are hidden.
     */
    private Integer profileId;

    /**
     * Sort values read from a resource array and indexed by spinner position, so their order must
     * match the titles array given to the spinner adapter.
     */
    private int[] filterValues;
    /**
     * -1 means no initial sort; any other value is applied as the sort order instead of the search
     * query.
     */
    private int initialPosition = -1;
    /**
     * The last state the view model emitted, or -1 before the first one. observeViewModel uses it
     * to decide whether to show the empty message at once.
     */
    private int lastState = -1;

    TextView noResultsView;
    Spinner filterSpinner;
    LoadingView loadingView;
    RecyclerView recyclerView;
    RecyclerViewHeader recyclerViewHeader;
    SwipeRefreshLayout refreshLayout;

    /**
     * Builds the destination through newInstanceWithQuery, then calls withArgs a second time with
     * a bundle that holds the "backstack_aware" flag.
     */
    public static SimpleDestination newSearchInstance(String query) {
        final SimpleDestination f = newInstanceWithQuery(query);

        final BundleBuilder b = new BundleBuilder();
        b.putBoolean("backstack_aware", true);
        f.withArgs(b.getBundle());
        return f;
    }

    /**
     * Called from onPrepareOptionsMenu, so every time the menu is prepared this installs a new
     * suggestion adapter and new listeners.
     */
    private void setupSearchView(final SearchViewInterop view) {
        searchView = view;

        searchView.setQueryHint(getString(R.string.discussion_search_hint));
        view.setMaxWidth(android.R.attr.width);

        // A non-empty query, from the arguments or the saved state, expands the action view and
        // fills in the text without submitting it (false), then hides the other menu items.
        if (!searchQuery.isEmpty()) {
            view.resetView();
            // Also, ensure the item is expanded.
            searchMenuItem.expandActionView();
            view.setQuery(searchQuery, false);
            if (allowsSearch()) {
                MenuUtils.setMenuItemsVisibility(this, optionsMenu, searchMenuItem, false);
            }
        }

        // CursorAdapter needs an "_id" column; the "tag" column holds the suggestion text.
        final String[] columns = {"_id", "tag"};

        // The adapter starts without a cursor and gets a new one each time suggestions arrive.
        final SimpleCursorAdapter suggestionAdapter = new SimpleCursorAdapter(
                getContext(),
                R.layout.view_discussion_autocomplete,
                null,
                columns,
                new int[]{0, android.R.id.text1},
                -1000);

        final TagSuggester tagSuggester = new TagSuggester(getApp().getWebService()) {
            @Override
            public void onSuggestionsReady(List<String> suggestions) {
                // Builds a new cursor for each batch, with ids counting from 1. For example,
                // ["java", "javascript"] gives the rows (1, java) and (2, javascript).
                // changeCursor closes the previous cursor.
                MatrixCursor cursor = new MatrixCursor(columns);
                int id = 0;
                for (String suggestion : suggestions) {
                    cursor.addRow(new String[]{Integer.toString(++id), suggestion});
                }
                suggestionAdapter.changeCursor(cursor);
            }
        };

        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // Returning false leaves the default submit handling of SearchView in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change to the text is forwarded to the suggester, which answers later
                // through onSuggestionsReady.
                tagSuggester.onQueryChanged(newText);
                return false;
            }
        });

        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(new androidx.appcompat.widget.SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                applySuggestion(position);
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                applySuggestion(position);
                return true;
            }

            // Replaces only the last space-separated word. For example, "java stri" with the tag
            // "string" gives start = 5 and the query "java string". With no space, lastIndexOf
            // returns -1, so start is 0 and the whole text is replaced.
            private void applySuggestion(int position) {
                final Cursor cursor = (Cursor) suggestionAdapter.getItem(position);

                // Column 1 is "tag", matching the order in columns.
                String tag = cursor.getString(1);
                final String query = searchView.getQuery().toString();

                final int start = query.lastIndexOf(' ') + 1;
                searchView.setQuery(query.substring(0, start) + tag, false);
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (allowsSearch()) {
                    MenuUtils.setMenuItemsVisibility(DiscussionFragment.this, optionsMenu, searchMenuItem, false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // When opened with a query, collapsing the search leaves the page.
                if (openedWithQuery) {
                    clearBackStack();
                    // Returning false keeps the action view from collapsing while the back stack
                    // is cleared.
                    return false;
                }

                // Clearing the search reloads all items.
                search("");
                if (allowsSearch()) {
                    MenuUtils.setMenuItemsVisibility(DiscussionFragment.this, optionsMenu, searchMenuItem, true);
                }
                return true;
            }
        });

        // Clearing the query resets the search.
        searchView.setOnClearedListener(()->search(""));
    }

    /**
     * Only the positive button navigates to the login page; any other choice just closes the
     * dialog.
     */
    private void showLoginPrompt() {
        MessageDialog.createWithOptions(
                        getContext(),
                        R.string.quiz_login_hint_title,
                        R.string.forum_not_signed_in,
                        R.string.action_login,
                        R.string.action_not_now,
                        which -> {if (which == DialogInterface.BUTTON_POSITIVE) navigateToPage(LoginFragment.class); })
                .showDialog(getChildFragmentManager());
    }

    private void search(String query) {
        // Focus is cleared before the equality check, so the keyboard goes away even when the
        // query is unchanged.
        searchView.clearFocus();

        // An unchanged query returns here, so repeated submits neither log an event nor reload the
        // feed.
        if (query.equals(searchQuery)) {
            return;
        }

        getApp().getEventsLogger().logEvent("discussion_search");

        searchQuery = query;
        // Setting the query and then calling requestAds makes the feed load again for the new
        // text.
        viewModel.setQueryIfChanged(searchQuery);
        viewModel.requestAds();
    }

    private void observeViewModel() {
        // Scoped to this fragment, so the loader and its items survive recreation of the view.
        // restoreItems runs before the observers are added so that cached items reach the new
        // adapter first.
        viewModel = ViewModelProviders.of(this).get(DiscussionFeedLoader.class);

        restoreItems();

        viewModel.getFeed().observe(getViewLifecycleOwner(), data -> {
            // An update whose loaded count is 4 inserts the single item at the start index. Any
            // other update adds the batch with the total count.
            if (data.getLoadedCount() == 4) {
                discussionAdapter.insertItem(data.getItems().get(data.getStartIndex()), data.getStartIndex());
            } else {
                discussionAdapter.addItems(data.getItems(), data.getStartIndex(), data.getTotalCount());
            }
        });

        // Keep track of the loading state and show items, loading or error as appropriate.
        viewModel.getAdPosition().observe(getViewLifecycleOwner(), state -> {
            // Kept so that the next observeViewModel call can show the empty message before any
            // new state arrives.
            lastState = state;

            // Every state except 2 stops the pull-to-refresh indicator.
            if (state != 2) {
                refreshLayout.setRefreshing(false);
            }

            boolean showNoResults = !viewModel.hasLoadedItems() && state == 0;
            // With items loaded, the full-screen loading view is hidden and the state goes to the
            // load mode of the adapter's footer. State 1 with an empty adapter falls back to the
            // loading view.
            if (viewModel.hasLoadedItems()) {
                loadingView.setMode(0);
                switch (state) {
                    case 1:
                        if (discussionAdapter.getItemCount() >= 1) {
                            discussionAdapter.setLoadMode(1);
                        } else {
                            loadingView.setMode(1);
                        }
                        break;
                    case 3:
                        discussionAdapter.setLoadMode(3);
                        break;
                    default:
                        discussionAdapter.setLoadMode(0);
                        break;
                }
            } else {
                // With no items loaded, the adapter's load mode is reset and the loading view
                // shows the state. State 3 maps to loading view mode 2, and state 11 forces the
                // empty message.
                discussionAdapter.setLoadMode(0);
                switch (state) {
                    case 1:
                        loadingView.setMode(1);
                        discussionAdapter.clearItems();
                        break;
                    case 3:
                        loadingView.setMode(2);
                        discussionAdapter.clearItems();
                        break;
                    case 11:
                        showNoResults = true;
                        loadingView.setMode(0);
                        break;
                    default:
                        loadingView.setMode(0);
                        break;
                }
            }

            noResultsView.setVisibility(showNoResults ? View.VISIBLE : View.GONE);
            if (showNoResults) {
                // Clears any leftover rows so the empty message is not shown next to stale posts.
                discussionAdapter.clearItems();
            }
        });

        // Show the empty message right away if a state was already received and there are no items.
        boolean showNoResults = discussionAdapter.getItemCount() == 0 && lastState != -1;
        // This compares the adapter's item count, which restoreItems may have just filled.
        noResultsView.setVisibility(showNoResults ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs only when the view model holds items and the adapter is empty, as happens after the
     * view is recreated. The items are added from index 0 with a total count of 0.
     */
    private void restoreItems() {
        if (viewModel.hasLoadedItems() && !discussionAdapter.hasItems()) {
            List<Item> items = viewModel.getFeed().getValue().getItems();
            discussionAdapter.addItems(items, 0, 0);
        }
    }

    /**
     * The query is stored under "initial_query". onCreate reads it back and sets openedWithQuery
     * whenever the value is non-null.
     */
    public static SimpleDestination newInstanceWithQuery(String query) {
        SimpleDestination fragment = SimpleDestination.of(DiscussionFragment.class);
        BundleBuilder b = new BundleBuilder();
        b.putString("initial_query", query);
        fragment.withArgs(b.getBundle());
        return fragment;
    }

    @Override
    public void refreshNow() {
        if (viewModel != null) {
            viewModel.requestAds();
        }
    }

    @Override
    protected void fetchPage() {
        if (viewModel != null) {
            viewModel.loadNextPage();
        }
    }

    @Override
    public void onLoadMore() {
        fetchPage();
    }

    @Override
    protected void onDelayedDestroy() {
        super.onDelayedDestroy();

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onCreateView has already run by now, so searchQuery may already hold the saved query.
        super.onActivityCreated(savedInstanceState);

        observeViewModel();

        boolean editable = false;
        // The null check must come first, because comparing the Integer with an int unboxes it.
        if (profileId != null  &&  profileId == getApp().getUserManager().getUserId()) {
            editable = true;
        }

        viewModel.setProfile(profileId, editable);
        // An initial position takes priority, and in that case the search query is not passed to
        // the view model here.
        if (initialPosition != -1) {
            viewModel.setSortOrder(initialPosition);
        } else {
            viewModel.setSearchQuery(searchQuery);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_tab_discussion);
        // Every post uses view type 0 and the same preview layout, whatever its post type.
        discussionAdapter = new PostListAdapter(getApp().getUserManager().getUserId(), true) {
            @Override
            protected int getItemLayout(int viewType) {
                return R.layout.view_discussion_preview;
            }

            @Override
            protected int getViewType(int postType) {
                return 0;
            }

            @Override
            protected int getTagLayout() {
                return R.layout.view_discussion_tag_preview;
            }
        };
        discussionAdapter.setItemListener(this);

        filterValues = getResources().getIntArray(R.array.discussion_filters);
        final Bundle arguments = getArguments();
        if(arguments != null) {
            // openedWithQuery is set only when the key is present, so search collapse leaves the
            // page only for destinations built with a query.
            if(arguments.getString("initial_query") != null) {
                searchQuery = arguments.getString("initial_query", searchQuery);
                openedWithQuery = true;
            }
            // getInt returns -1 when the key is absent, and the -1 is then turned into null.
            profileId = arguments.getInt("profile_id", -1);
            initialPosition = arguments.getInt("arg_initial_position", -1);
            if(profileId == -1) {
                profileId = null;
            }
        }

        // The search menu exists only outside profile mode, so in profile mode searchMenuItem
        // stays null and setupSearchView is never reached.
        this.setHasOptionsMenu(profileId == null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.discussion_menu, menu);
        // Keep menu and search item references for later use.
        optionsMenu = menu;
        searchMenuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root =  inflater.inflate(R.layout.fragment_discussion, container, false);
        noResultsView = root.findViewById(R.id.no_results);
        filterSpinner = root.findViewById(R.id.filter_spinner);
        loadingView = root.findViewById(R.id.loading_view);
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerViewHeader = root.findViewById(R.id.recycler_view_header);
        refreshLayout = root.findViewById(R.id.forum_refresh_layout);

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position indexes filterValues. This listener relies on viewModel,
                // which is assigned only in onActivityCreated.
                viewModel.setSortOrder(filterValues[i]);
                getApp().getEventsLogger().logEvent("discussion_sort");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new LinearDividerDecoration(getMainActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(getMainActivity()));
        recyclerView.setAdapter(discussionAdapter);

        // The placeholder layout is set only on Lollipop and later; older versions keep the
        // default layout of LoadingView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loadingView.setLayout(R.layout.view_discussion_placeholder);
        }
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(() -> viewModel.requestAds());

        refreshLayout.setColorSchemeResources(
                R.color.app_primary_color_700,
                R.color.app_primary_color,
                R.color.app_accent_color,
                R.color.app_accent_color_700
        );
        refreshLayout.setOnRefreshListener(() -> {
            // When refresh() returns false, the indicator is turned off here. Otherwise it stays
            // on until the state observer sees a state other than 2.
            if (!viewModel.refresh()) {
                refreshLayout.setRefreshing(false);
            }
        });

        // A saved query replaces the argument query before onActivityCreated passes it to the view
        // model.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("lastQuery", searchQuery);
        }

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.discussion_filter_titles, R.layout.view_spinner_item_caps);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        filterSpinner.setAdapter(spinnerAdapter);

        // Profile mode hides the header that holds the spinner and changes the empty text.
        if (profileId != null) {
            root.findViewById(R.id.header).setVisibility(View.GONE);
            noResultsView.setText(R.string.discussion_no_posts);

            // profileId is unboxed for the comparison. onStateChanged is called when the profile
            // belongs to another user or when initialPosition is 6.
            if (profileId != getApp().getUserManager().getUserId() || initialPosition == 6) {
                onStateChanged();
            }
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the listeners that capture this fragment, because the view model and the adapter
        // outlive the view.
        loadingView.setOnRetryListener(null);
        refreshLayout.setOnRefreshListener(null);
        viewModel.releaseAds();

        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }

        if (viewModel != null) {
            viewModel.onResume();
        }

        loadingView = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // When there is no action view, setupSearchView is skipped and searchView keeps its
        // earlier value.
        final SearchViewInterop view = (SearchViewInterop) searchMenuItem.getActionView();
        if (view != null) {
            setupSearchView(view);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView, so the query survives recreation of the view or process.
        outState.putString("lastQuery", searchQuery);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs recyclerView and loadingView, which are bound in onCreateView, so this must run
        // after it.
        recyclerViewHeader.attachTo(recyclerView, loadingView);
    }

    /**
     * Returns true here. It decides whether expanding and collapsing the search hides and shows
     * the other menu items.
     */
    protected boolean allowsSearch() {
        return true;
    }

    @Override
    public void onItemClick(Item item, View target) {
    }

    @Override
    public void onItemRemoved(Item item) {
        // The item is cast to Post, then registered in the data store before navigating to its
        // thread screen by id.
        Post post = (Post) item;
        getApp().getEventsLogger().logEvent("discussion_open_post");
        getApp().getDataStore().register(post);
        navigateToDestination(DiscussionThreadFragment.newPostScreenWithBackstack(post.getId(), true));
    }

    @Override
    public void onItemLongClick(Item item, View target) {
    }

    @Override
    protected String getImpressionKey() {
        return "DiscussPage";
    }

    @Override
    public void onFabClick() {
        // A logged-in user with a search view starts a new post with the current search text
        // passed as the tags. Without a search view the plain post page opens, and a user who is
        // not logged in gets the login prompt.
        if (getApp().getUserManager().isLoggedIn()) {
            getApp().getEventsLogger().logEvent("discussion_new");
            if (searchView != null) {
                navigateToDestination(DiscussionPostFragment.buildTagsRequest(searchView.getQuery().toString()));
            } else {
                navigateToPage(DiscussionPostFragment.class);
            }
        } else {
            showLoginPrompt();
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_create_white;
    }
}
