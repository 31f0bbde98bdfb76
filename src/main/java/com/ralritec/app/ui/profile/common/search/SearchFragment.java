/*
 * Runs a search screen whose loader is picked by the caller's search type, and returns the chosen
 * result to the caller as an activity result. Arguments from newArguments are read in onCreate.
 * onCreateView builds the list and obtains the SearchViewModel subclass for that type, whose
 * status and result LiveData drive the loading view, refresh spinner, adapter and empty text. The
 * options menu supplies the SearchView: typing triggers a delayed fresh search, while submitting
 * or tapping a row ends the screen with the chosen item or its name. fetchPage loads more for the
 * current query.
 */
package com.ralritec.app.ui.profile.common.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bundle.StringUtils;

import com.ralritec.R;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.base.SearchViewModel;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.SearchItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchFragment extends InfiniteScrollingFragment implements SearchAdapter.SearchResultListener, SearchView.OnQueryTextListener {
    private static final String ARG_SEARCH_CLASS = "arg_s_class";
    private static final String ARG_INITIAL_QUERY = "arg_init_q";
    private int searchType;
    private SearchView searchView;
    private Handler handler = new Handler();
    private SearchViewModel<?> viewModel;
    private SearchAdapter adapter;
    private TextView noResultsText;
    private SwipeRefreshLayout refreshLayout;
    private LoadingView loadingView;
    /**
     * Holds the argument query until the SearchView receives it, after which it is reset to empty.
     */
    private String initialQuery = "";

    public static Bundle newArguments(int searchClass, String initialQuery) {
        Bundle args = new Bundle();
        args.putInt(ARG_SEARCH_CLASS, searchClass);
        args.putString(ARG_INITIAL_QUERY, initialQuery);
        return args;
    }

    /**
     * Before the menu exists this returns the initial query, and afterwards the trimmed SearchView
     * text, so "  java " gives "java".
     */
    private String getQueryText() {
        return searchView == null ? initialQuery : searchView.getQuery().toString().trim();
    }

    private void observeViewModel() {
        // The concrete loader class comes from searchType, and ViewModelProviders keeps the same
        // instance across recreation of this fragment.
        viewModel = ViewModelProviders.of(this).get(SearchViewModel.classForType(searchType));
        viewModel.requestAds();
        // Each status code updates some mix of the loading view, the adapter's footer mode, the
        // refresh spinner and the empty text. Codes not listed are ignored.
        viewModel.getAdPosition().observe(getViewLifecycleOwner(), status -> {
            switch (status) {
                case 0:
                    loadingView.setMode(0);
                    adapter.setLoadingMode(0);
                    refreshLayout.setRefreshing(false);
                    updateEmptyState();
                    break;
                case 11:
                    adapter.setLoadingMode(0);
                    loadingView.setMode(0);
                    refreshLayout.setRefreshing(false);
                    updateEmptyState();
                    break;
                case 13:
                    noResultsText.setVisibility(View.GONE);
                    adapter.setLoadingMode(1);
                    break;
                // Codes 3 and 14 share handling. With results on screen, the loading view goes to
                // mode 0 and the footer to 14. With none, the loading view goes to mode 2 and the
                // footer to 0.
                case 3:
                case 14:
                    refreshLayout.setRefreshing(false);
                    loadingView.setMode(viewModel.hasResults() ? 0 : 2);
                    adapter.setLoadingMode(viewModel.hasResults() ? 14 : 0);
                    break;
                // Code 1 empties the list and hides the empty text while the loading view switches
                // to mode 1.
                case 1:
                    noResultsText.setVisibility(View.GONE);
                    adapter.setItems(null);
                    loadingView.setMode(1);
                    break;
                case 15:
                    noResultsText.setVisibility(View.GONE);
                    loadingView.setMode(0);
                    adapter.setLoadingMode(0);
                    break;
                default:
                    break;
            }
        });

        viewModel.getResults().observe(getViewLifecycleOwner(), rawItems -> {
            if (rawItems == null) {
                return;
            }
            // The results are copied into a mutable list, so the extra item below goes into the
            // copy rather than the view model's list.
            List items = new ArrayList((Collection) rawItems);
            // With no matches, offer the typed query itself as a selectable item
            if (items.size() == 0 && viewModel.getSearchItemClass() != null && !StringUtils.isBlank(viewModel.getQuery())) {
                // For example, searching "Acme" with no matches shows one new instance of the
                // search item class named "Acme" at position 0. If instantiation throws, the list
                // is shown empty.
                try {
                    SearchItem itemToAdd = (SearchItem) viewModel.getSearchItemClass().newInstance();
                    itemToAdd.setSearchItemName(viewModel.getQuery());
                    items.add(0, itemToAdd);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                }
            }

            adapter.setItems(items);
        });
    }

    private void updateEmptyState() {
        // An empty query shows a prompt chosen by search type; a non-empty query shows the
        // no-results text.
        if (adapter.getContentCount() == 0) {
            if (viewModel.getQuery().isEmpty()) {
                // Types 1, 4 and 3 get their own prompts, and every other type gets the generic
                // one.
                switch (searchType) {
                    case 1:
                        noResultsText.setText(R.string.search_empty_company_placeholder);
                        break;
                    case 4:
                        noResultsText.setText(R.string.search_empty_school_placeholder);
                        break;
                    case 3:
                        noResultsText.setText(R.string.search_empty_authority_placeholder);
                        break;
                    default:
                        noResultsText.setText(R.string.search_empty_placeholder);
                }
            } else {
                noResultsText.setText(R.string.search_skills_no_results);
            }
            noResultsText.setVisibility(View.VISIBLE);
        } else {
            noResultsText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void fetchPage() {
        viewModel.loadMore(getQueryText());
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The trimmed typed text becomes a new instance of the loader's item class and is returned
        // just as if a row had been tapped. Returning true marks the submit as handled.
        SearchItem item = null;
        try {
            item = (SearchItem) viewModel.getSearchItemClass().newInstance();
            item.setSearchItemName(query.trim());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        }
        onSearchItemSelected(item);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Debounce typing before starting a new search
        handler.removeCallbacksAndMessages(null);
        // Only the last change within 300 ms runs. Typing "a" and then "ab" quickly cancels the
        // first post, so one search for "ab" starts 300 ms after the last key. Results are cleared
        // first so rows from the old query do not mix with the new ones.
        handler.postDelayed(() -> {
            String query = newText.trim();
            viewModel.clearResults();
            viewModel.loadMore(query);
        }, 300);
        return true;
    }

    @Override
    public void onSearchItemSelected(SearchItem item) {
        Intent result = new Intent();
        // When the class check passes, the item itself goes under search_request_result. Otherwise
        // only its name string goes under the same key, so the caller receives either type.
        if (viewModel.getSearchItemClass() != null && item.getClass().isAssignableFrom(viewModel.getSearchItemClass())) {
            result.putExtra("search_request_result", viewModel.getSearchItemClass().cast(item));
        } else {
            result.putExtra("search_request_result", item.getSearchItemName());
        }
        // The keyboard is hidden before the result is set and the back stack cleared.
        getApp().hideKeyboard();
        setResultAndFinish(Activity.RESULT_OK, result);
        clearBackStack();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Without arguments, searchType stays 0 and the initial query stays empty.
        if (getArguments() != null) {
            searchType = getArguments().getInt(ARG_SEARCH_CLASS);
            initialQuery = getArguments().getString(ARG_INITIAL_QUERY, "");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.follow_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView == null) {
            return;
        }

        // Expanded at once so the screen opens with the search field active, and the maximum width
        // lets it fill the bar.
        searchItem.expandActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);

        EditText input = searchView.findViewById(R.id.search_src_text);
        // Caps typed length at the app's standard input maximum.
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.standard_input_chars_max))
        });

        // The query is set before the listener is attached, so this initial text does not reach
        // onQueryTextChange. Clearing initialQuery keeps a rebuilt menu from reapplying it.
        if (!initialQuery.isEmpty()) {
            searchView.setQuery(initialQuery, false);
            initialQuery = "";
        }

        searchView.setOnQueryTextListener(this);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }

            // Collapsing the search closes this screen by clearing the back stack, and returning
            // false suppresses the collapse itself.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getApp().hideKeyboard();
                clearBackStack();
                return false;
            }
        });

        View closeButton = searchView.findViewById(R.id.search_close_btn);
        if (closeButton != null) {
            // Clears the text without submitting. The change still reaches onQueryTextChange and
            // so starts a fresh search with an empty query.
            closeButton.setOnClickListener(v -> searchView.setQuery("", false));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_skills, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        noResultsText = view.findViewById(R.id.search_skills_no_results_text_view);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        // These lambdas read viewModel only when invoked, so they work even though
        // observeViewModel sets it later in this method. Refresh runs search, while retry runs
        // loadMore.
        refreshLayout.setOnRefreshListener(() -> viewModel.search(getQueryText()));

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setOnRetryListener(() -> viewModel.loadMore(getQueryText()));

        // Rows show icons for every type except 2 and 5. Types 4, 1 and 3 also get a placeholder
        // icon, which has to be set here before the list creates any holders.
        adapter = new SearchAdapter(searchType != 2 && searchType != 5, this);

        switch (searchType) {
            case 4:
                adapter.setIconRes(R.drawable.ic_education);
                break;
            case 1:
            case 3:
                adapter.setIconRes(R.drawable.ic_company);
                break;
            default:
                break;
        }

        recyclerView.setAdapter(adapter);

        // Called last because its observers use the adapter and the views created above.
        observeViewModel();

        return view;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }
}
