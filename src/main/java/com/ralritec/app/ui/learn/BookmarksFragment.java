/*
 * Shows the user's bookmarked lessons in a searchable list whose data and load state come from a
 * BookmarksViewModel. Search text, paging, swipe refresh and the retry button all call into the
 * view model. Its items LiveData replaces the adapter contents, and its integer state LiveData
 * drives the title, the swipe spinner, the loading view, the adapter's footer mode and the
 * empty-list text. The item popup menu removes a bookmark or caches a lesson. Tapping an item
 * opens a lesson page chosen by the item's type.
 */
package com.ralritec.app.ui.learn;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralritec.R;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Collection;

import app.bundle.BundleBuilder;

public class BookmarksFragment extends InfiniteScrollingFragment implements
        CollectionListAdapter.ItemMenuListener, SearchView.OnQueryTextListener {

    /**
     * Created in onCreate rather than onCreateView, so the same adapter and its items outlive view
     * recreation.
     */
    protected CollectionListAdapter.CollectionItemAdapter adapter;

    protected TextView emptyText;

    protected LoadingView loadingView;
    private BookmarksViewModel viewModel;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set only from onCreateOptionsMenu through bindSearchView.
     */
    private SearchView searchView;
    /**
     * Last text reported by onQueryTextChange; null until the first change.
     */
    private String query;

    private void bindSearchView(SearchView listView) {
        this.searchView = listView;
        searchView.setOnQueryTextListener(this);
        // The close button is looked up by the support SearchView's own id and may be absent.
        View cancelButton = searchView.findViewById(R.id.search_close_btn);
        if (cancelButton != null) {
            // Clears the text without submitting. The resulting onQueryTextChange sees empty text
            // and submits the empty query itself.
            cancelButton.setOnClickListener(v -> searchView.setQuery("", false));
        }
    }

    @Override
    protected void fetchPage() {
        viewModel.loadMore();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        viewModel.setQuery(query);
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public void onItemMenuClicked(View view, Collection.Item item) {
        PopupMenu menu = new PopupMenu(getContext(), view);
        menu.setGravity(Gravity.END);
        Menu menuHolder = menu.getMenu();
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.lesson_bookmark, menuHolder);

        MenuItem downloadItem = menuHolder.findItem(R.id.action_cache_lesson);
        // The cache action is enabled only when the item's progress equals exactly -42.0; any
        // other value greys it out.
        downloadItem.setEnabled(item.getProgress() == -42.0F);
        menu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_remove:
                    viewModel.removeBookmark(item);
                    return true;
                case R.id.action_cache_lesson:
                    viewModel.downloadItem(item);
                    // The row is refreshed right after the download starts, so its displayed state
                    // follows the item's new state.
                    adapter.updateItem(item);
                    return true;
            }
            return false;
        });
        menu.show();
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        viewModel.refreshDownloadStatus();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        String oldQuery = this.query;
        query = newText;
        // Resets the results only when the field goes from some earlier text to empty. For
        // example, "abc" then "" calls onQueryTextSubmit(""). The very first empty callback, with
        // oldQuery still null, does nothing, and non-empty typing never searches until it is
        // submitted.
        if (oldQuery != null && newText.isEmpty()) {
            if (!oldQuery.equals(newText)) {
                onQueryTextSubmit(newText);
            }
        }
        return false;
    }

    @Override
    public void onItemClicked(Collection.Item item) {
        // Removes focus from the search field before leaving the page.
        searchView.clearFocus();
        // Type 2 opens a standalone lesson with its id and name, and type 3 opens a course lesson
        // tab with only the id. Any other type is ignored apart from the focus change.
        switch (item.getItemType()) {
            case 2: {
                getApp().getEventsLogger().logEvent("learn_bookmarks_open_lesson");
                BundleBuilder builder = new BundleBuilder();
                builder.putInt("lesson_id", item.getId());
                builder.putString("lesson_name", item.getName());
                navigateToPageWithBundle(LessonFragment.class, builder.build());
                break;
            }
            case 3: {
                getApp().getEventsLogger().logEvent("learn_bookmarks_open_course_lesson");
                BundleBuilder builder = new BundleBuilder();
                builder.putInt("lesson_id", item.getId());
                navigateToPageWithBundle(CourseLessonTabFragment.class, builder.build());
                break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observers are bound to the view lifecycle, so they are dropped when the view is
        // destroyed and added again with the next view.
        viewModel.getItems().observe(getViewLifecycleOwner(), adapter::replaceItems);
        viewModel.getState().observe(getViewLifecycleOwner(), integer -> {
            // Every state except 2 stops the swipe-refresh spinner.
            if (integer != 2) {
                swipeRefresh.setRefreshing(false);
            }
            if (integer == 14) {
                setTitleRes(R.string.page_title_bookmarks_offline);
            } else {
                setTitleRes(R.string.page_title_bookmarks);
            }
            // The empty text is shown only when nothing has loaded and the state is 0 or 14, or,
            // below, 11. For example, state 14 with no items shows the offline title together with
            // the no-bookmarks text and clears the adapter.
            boolean empty = !viewModel.hasLoadedItems() &&
                    (integer == 0 || integer == 14);
            // Resets the footer first so that a mode from the previous state never lingers.
            adapter.setLoadingMode(0);
            if (viewModel.hasLoadedItems()) {
                loadingView.setMode(0);
                switch (integer) {
                    case 1:
                        // With items already loaded, state 1 shows the adapter footer when there
                        // is more than one row. Otherwise it falls back to the full-screen loading
                        // view.
                        if (adapter.getItemCount() > 1) {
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
                // With nothing loaded, states 1 and 3 use the full-screen loading view in modes 1
                // and 2 and clear any rows.
                switch (integer) {
                    case 1:
                        loadingView.setMode(1);
                        adapter.clearItems();
                        break;
                    case 3:
                        loadingView.setMode(2);
                        adapter.clearItems();
                        break;
                    case 11:
                        loadingView.setMode(0);
                        empty = true;
                        break;
                    default:
                        loadingView.setMode(0);
                        break;
                }
            }
            if (empty) {
                emptyText.setVisibility(View.VISIBLE);
                adapter.clearItems();
            } else {
                emptyText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model must exist before onActivityCreated observes it and before fetchPage,
        // search or reload call it.
        viewModel = ViewModelProviders.of(this).get(BookmarksViewModel.class);
        setTitleRes(R.string.page_title_bookmarks);
        setHasOptionsMenu(true);
        // Rows use the search-result item and course layouts, and clicks and menu taps come back
        // to this fragment.
        adapter = new BookmarkItemAdapter();
        adapter.setItemLayoutRes(R.layout.view_collection_item_search);
        adapter.setCourseLayoutRes(R.layout.view_collection_item_search_course);
        adapter.setListener(this);
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.follow_menu, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        // The action view can be null if the menu item has none, and the search listener is then
        // never installed.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        if (searchView != null) {
            bindSearchView(searchView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Row changes are not expected to resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        emptyText = view.findViewById(R.id.no_results);

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        // Retry and swipe refresh both call reload on the view model.
        loadingView.setOnRetryListener(() -> {
            viewModel.reload();
        });

        swipeRefresh = view.findViewById(R.id.refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color,
                R.color.app_accent_color, R.color.app_accent_color_700);
        swipeRefresh.setOnRefreshListener(() -> {
            viewModel.reload();
        });
        emptyText.setText(R.string.no_bookmarks);
        return view;
    }
}
