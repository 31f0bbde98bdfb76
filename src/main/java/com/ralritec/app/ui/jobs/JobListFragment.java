/*
 * Screen that lists job posts with a search box, a job-type spinner, pull-to-refresh and endless
 * scrolling. The view model's results LiveData feeds the adapter. Its integer state LiveData
 * drives handleLoadState, which switches the list, the loading view, the refresh spinner and the
 * adapter footer. Search submits, spinner changes, refreshes and scrolling all call back into
 * JobListViewModel with the trimmed query and, except for paging, the lowercased filter.
 * onCreateView wires every view before observeViewModel, because state updates touch all of them.
 */
package com.ralritec.app.ui.jobs;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralritec.R;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.navigation.SimpleDestination;
import com.ralritec.app.views.RecyclerViewHeader;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.JobPost;

import java.util.List;
import java.util.Locale;

public class JobListFragment extends InfiniteScrollingFragment implements SearchView.OnQueryTextListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Created once in onCreate and kept across view recreation; onDestroyView detaches it from the
     * old RecyclerView.
     */
    private JobListAdapter adapter;
    private JobListViewModel viewModel;
    private LoadingView loadingView;
    private SearchView searchView;
    private TextView noResultsView;
    private SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public Spinner filterSpinner;
    private RecyclerViewHeader recyclerViewHeader;
    /**
     * Used only to delay search submits and collapse several of them into one.
     */
    private Handler handler = new Handler();

    public static Destination getFragmentInfo() {
        return SimpleDestination.of(JobListFragment.class);
    }

    /**
     * Returns null when the spinner has no selection; otherwise returns the item text lowercased
     * with Locale.US so the result does not depend on the device language, e.g. "Applied" becomes
     * "applied".
     */
    private String getSelectedFilter() {
        if (filterSpinner.getSelectedItem() == null)
            return null;

        return filterSpinner.getSelectedItem().toString().toLowerCase(Locale.US);
    }

    /**
     * Null before onCreateView has run; otherwise the search text with surrounding whitespace
     * removed.
     */
    private String getSearchQuery() {
        if (searchView == null)
            return null;

        return searchView.getQuery().toString().trim();
    }

    @Override
    protected void fetchPage() {
        // Paging passes only the search text, through the one-argument loadMore.
        viewModel.loadMore(getSearchQuery());
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning true marks the change as handled; typing alone starts no search, only
        // submitting does.
        return true;
    }

    public void observeViewModel() {

        // Scoped to this fragment, so the same view model and its results survive view recreation;
        // observers use the view lifecycle, so they are removed when the view is destroyed.
        viewModel = ViewModelProviders.of(this).get(JobListViewModel.class);
        viewModel.getAdPosition().observe(getViewLifecycleOwner(),
                integer -> {
                    handleLoadState(integer);
                });
        viewModel.getResults().observe(getViewLifecycleOwner(), jobPosts -> {
            if (jobPosts == null) {
                return;
            }

            // Null lists are skipped, so the adapter keeps its current rows.
            adapter.setJobs((List<JobPost>) jobPosts);
        });

        // Called once per view creation; the loading view's retry button calls it again.
        viewModel.requestAds();
    }

    // Updates the list, loading view and list footer for the view model's state code
    public void handleLoadState(int loadState) {
        switch (loadState) {
            case 0:
                recyclerView.setVisibility(View.VISIBLE);
                loadingView.setMode(0);
                adapter.setLoadingMode(0);
                refreshLayout.setRefreshing(false);
                break;
            case 1:
                recyclerView.setVisibility(View.GONE);
                loadingView.setMode(1);
                break;
            // Codes 3 and 14 keep the current rows visible if there are any, setting adapter
            // footer mode 3; with no rows, the list is hidden and the loading view goes to mode 2.
            case 3:
            case 14:
                refreshLayout.setRefreshing(false);
                recyclerView.setVisibility(viewModel.hasResults() ? View.VISIBLE : View.GONE);
                loadingView.setMode(viewModel.hasResults() ? 0 : 2);
                adapter.setLoadingMode(viewModel.hasResults() ? 3 : 0);
                break;
            case 11:
                adapter.setLoadingMode(0);
                recyclerView.setVisibility(View.VISIBLE);
                loadingView.setMode(0);
                refreshLayout.setRefreshing(false);
                break;
            case 13:
                adapter.setLoadingMode(1);
                break;
            case 15:
                loadingView.setMode(0);
                adapter.setLoadingMode(0);
                break;
            default:
                break;
        }

        // The no-results text shows only for codes 0 and 11 when there are no results; for every
        // other code, including those with no case above, it is hidden.
        noResultsView.setVisibility((loadState == 0 || loadState == 11)
                && !viewModel.hasResults() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        getApp().hideKeyboard();
        // Dropping every pending post means a burst of submits runs only the last one. Example:
        // submitting "java" and then "kotlin" 100 ms later cancels the first, and only "kotlin" is
        // searched, 300 ms after the second submit.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            // Uses the query captured at submit time, trimmed, not whatever the box holds when the
            // delay ends.
            final String q = query.trim();

            // Results are cleared first, so rows from the previous query are not kept alongside
            // the new ones.
            viewModel.clearResults();
            viewModel.loadMore(q, getSelectedFilter());
        }, 300);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new JobListAdapter();
        setTitleRes(R.string.job_list_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_list, container, false);

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        // Retry repeats the initial request rather than fetching a page.
        loadingView.setOnRetryListener(() -> {
            viewModel.requestAds();
        });

        noResultsView = view.findViewById(R.id.no_results);
        recyclerViewHeader = view.findViewById(R.id.recycler_view_header);
        searchView = view.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.app_primary_color_700,
                R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);
        // Pull-to-refresh goes through search with the current query and filter.
        refreshLayout.setOnRefreshListener(() -> {
            final String q = getSearchQuery();
            viewModel.search(q, getSelectedFilter());
        });

        filterSpinner = view.findViewById(R.id.filter_spinner);
        filterSpinner.setSelected(false);
        // Selects the first job type without animation, before the listener and the item adapter
        // are attached.
        filterSpinner.setSelection(0, false);
        filterSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(this.getContext(),
                R.array.job_types, R.layout.view_spinner_item);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

        filterSpinner.setAdapter(filterAdapter);

        View closeButton = searchView.findViewById(R.id.search_close_btn);
        if (closeButton != null) {
            // Clears the text without submitting, so the current results stay until the next
            // submit.
            closeButton.setOnClickListener(v -> {
                searchView.setQuery("", false);
            });
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        // Load-more requests reuse fetchPage; tapping a post opens its details screen.
        adapter.setOnJobClickListener(new JobListAdapter.OnJobClickListener() {
            @Override
            public void onLoadMore() {
                fetchPage();
            }

            @Override
            public void onJobClick(JobPost post) {
                navigateToDestination(JobDetailsFragment.newInstance(post));
            }
        });

        SearchView.SearchAutoComplete searchAutoComplete =
                (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
        // The single-argument setTextSize uses sp units.
        searchAutoComplete.setTextSize(14);

        // Runs last, so every view used by handleLoadState and the results observer already
        // exists.
        observeViewModel();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view, so it is detached here to let go of the destroyed
        // RecyclerView.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // A new type restarts the list from an empty state, keeping the current query.
        viewModel.clearResults();
        viewModel.loadMore(getSearchQuery(), getSelectedFilter());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs both the RecyclerView and the loading view from onCreateView, so it runs after it.
        recyclerViewHeader.attachTo(recyclerView, loadingView);
    }
}
