/*
 * Searchable, paged skill picker that returns one skill to the screen that opened it. The query
 * comes from a SearchView in the menu. Submitting or clearing it resets the SearchSkillsViewModel
 * list and loads the first page. Infinite scrolling, retry and the adapter's reset listener ask
 * for the next page with the current trimmed query. Numeric states from getAdPosition drive the
 * full-screen LoadingView, the adapter's footer mode, the refresh spinner and a no-results text,
 * and choosing a skill puts it into the result Intent and finishes.
 */
package com.ralritec.app.ui.profile.skills;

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

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.MenuItemCompat;

import com.ralritec.R;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Skill;

import java.util.ArrayList;

public class SearchSkillsFragment extends InfiniteScrollingFragment implements SearchSkillsAdapter.SkillSelectListener, SearchView.OnQueryTextListener {

    private SearchView searchView;
    private TextView noResultsText;
    private LoadingView loadingView;
    private SwipeRefreshLayout refreshLayout;

    private SearchSkillsAdapter adapter;
    private SearchSkillsViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.search_skills_page_title);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_skills, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        noResultsText = view.findViewById(R.id.search_skills_no_results_text_view);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        // Pull-to-refresh calls search rather than loadMore, with the same trimmed query.
        refreshLayout.setOnRefreshListener(() -> viewModel.search(getSearchQuery()));

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        // Retry, the adapter reset and fetchPage all continue with loadMore on the current query.
        loadingView.setOnRetryListener(() -> viewModel.loadMore(getSearchQuery()));

        adapter = new SearchSkillsAdapter(this);
        adapter.setResetListener(() -> viewModel.loadMore(getSearchQuery()));
        recyclerView.setAdapter(adapter);

        // observeViewModel creates viewModel, so it has to run before the arguments are passed to
        // it below.
        observeViewModel();

        if (getArguments() != null) {
            // Without an "excluded_skills" entry this list is null, and an empty list is passed on.
            ArrayList items = getArguments().getParcelableArrayList("excluded_skills");
            viewModel.setSelectedSkills(items != null ? items : new ArrayList<Skill>());
        }

        return view;
    }

    private void observeViewModel() {
        viewModel = ViewModelProviders.of(this).get(SearchSkillsViewModel.class);
        // States 0 and 11 are handled the same way: loading and footer off, refresh stopped, and
        // the no-results text shown only when the adapter is empty.
        viewModel.getAdPosition().observe(getViewLifecycleOwner(), state -> {
            switch (state) {
                case 0:
                    loadingView.setMode(0);
                    adapter.setLoadingMode(0);
                    refreshLayout.setRefreshing(false);
                    noResultsText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    break;
                case 3:
                // States 3 and 14 depend on whether skills are already shown. With skills, the
                // full-screen view hides and the footer gets mode 14; without skills, the
                // full-screen view goes to mode 2 and the footer is cleared.
                case 14:
                    refreshLayout.setRefreshing(false);
                    loadingView.setMode(viewModel.hasSkills() ? 0 : 2);
                    adapter.setLoadingMode(viewModel.hasSkills() ? 14 : 0);
                    break;
                case 1:
                    noResultsText.setVisibility(View.GONE);
                    // State 1 shows footer progress when rows exist and full-screen progress
                    // otherwise, so only a first load covers the screen.
                    if (adapter.getContentCount() > 0) {
                        adapter.setLoadingMode(1);
                    } else {
                        loadingView.setMode(1);
                    }
                    break;
                case 13:
                    noResultsText.setVisibility(View.GONE);
                    adapter.setLoadingMode(1);
                    break;
                case 15:
                    noResultsText.setVisibility(View.GONE);
                    loadingView.setMode(0);
                    adapter.setLoadingMode(0);
                    break;
                case 11:
                    loadingView.setMode(0);
                    adapter.setLoadingMode(0);
                    refreshLayout.setRefreshing(false);
                    noResultsText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    break;
                default:
                    break;
            }
        });

        // Every new list replaces the adapter's skills.
        viewModel.getSkills().observe(getViewLifecycleOwner(), skillList -> adapter.setSkills(skillList));
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.follow_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Without an action view no listeners are attached, and getSearchQuery keeps returning an
        // empty query.
        if (searchView == null) {
            return;
        }
        // The search field opens already expanded, so typing can start at once.
        searchItem.expandActionView();
        searchView.setOnQueryTextListener(this);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search item leaves the screen by hiding the keyboard and clearing
                // the back stack. Returning false tells the menu not to collapse the item.
                getApp().hideKeyboard();
                clearBackStack();
                return false;
            }
        });

        View closeButton = searchView.findViewById(R.id.search_close_btn);
        if (closeButton != null) {
            // The close button empties the query without submitting it, then reloads the
            // unfiltered list with an empty query.
            closeButton.setOnClickListener(v -> {
                searchView.setQuery("", false);
                viewModel.clearSkills();
                viewModel.loadMore("");
            });
        }
    }

    @Override
    public void onSkillSelected(Skill skill) {
        Intent data = new Intent();
        // ManageSkillsFragment reads this same key in onActivityResult.
        data.putExtra("search_request_result", skill);
        getApp().hideKeyboard();
        setResultAndFinish(Activity.RESULT_OK, data);
        clearBackStack();
    }

    @Override
    protected void fetchPage() {
        viewModel.loadMore(getSearchQuery());
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        final String query = s.trim();
        // A whitespace-only submit returns false and loads nothing; otherwise the trimmed text is
        // used, e.g. " java " is searched as "java".
        if (query.isEmpty()) {
            return false;
        }

        viewModel.clearSkills();
        viewModel.loadMore(query); // new search
        getApp().hideKeyboard();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Only a change to an empty query reloads the full list; typed text waits for submit.
        if (!s.isEmpty()) {
            return false;
        }

        viewModel.clearSkills();
        viewModel.loadMore("");
        return true;
    }

    private String getSearchQuery() {
        // Until the menu creates the SearchView, the query is empty.
        return searchView == null ? "" : searchView.getQuery().toString().trim();
    }
}
