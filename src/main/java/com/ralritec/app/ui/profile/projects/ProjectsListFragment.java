/*
 * Shared screen for paged project lists: a search field, a type filter spinner, swipe-to-refresh,
 * a loading view, an empty view chosen by the subclass, and a recycler fed by a view model the
 * subclass creates. onCreate builds the adapter and reads the filter values. onCreateView wires
 * the views and then calls bindViewModel, which sets the mode from "extraUserId", observes states
 * and results, and starts the first request. Every state goes through onLoadingStateChanged and
 * then updateEmptyState. Search, filter changes and state 20 all clear results and load again with
 * the current query and filter.
 */
package com.ralritec.app.ui.profile.projects;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.common.actions.ProjectActionsKt;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.views.RecyclerViewHeader;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.profile.Project;

import java.util.ArrayList;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public abstract class ProjectsListFragment extends InfiniteScrollingFragment implements ProjectActionListener, SearchView.OnQueryTextListener, AdapterView.OnItemSelectedListener
{
    /**
     * Created in onCreate, so it exists before the view and outlives it; subclasses set its
     * listener and modes directly.
     */
    public ProjectsAdapter adapter;
    public RecyclerView projectsRecycler;
    public Spinner filterSpinner;
    public FrameLayout emptyViewContainer;
    /**
     * Base-typed reference, assigned only in bindViewModel; views wired earlier read it lazily
     * inside their listeners.
     */
    private BaseProjectsFragment viewModel;
    private SearchView searchView;
    private SwipeRefreshLayout refreshLayout;
    private LoadingView loadingView;
    private RecyclerViewHeader recyclerHeader;
    private LoadingDialog loadingDialog;

    /**
     * Filter values indexed by spinner position.
     */
    private String[] projectTypeValues;
    /**
     * Created with the fragment and used only to delay search loads.
     */
    private Handler handler = new Handler();

    public abstract BaseProjectsFragment createViewModel();

    public abstract int getEmptyLayoutRes();

    public boolean isFilterDisabled()
    {
        return false;
    }

    private String getSelectedFilter()
    {
        // With nothing selected, for example on the GitHub and native screens, which give the
        // spinner no adapter, the first filter value is used.
        int pos = filterSpinner.getSelectedItemPosition();
        if (pos == AdapterView.INVALID_POSITION)
        {
            pos = 0;
        }
        return projectTypeValues[pos];
    }

    private String getSearchQuery()
    {
        // Trimmed so surrounding spaces don't change the request; a missing search view yields an
        // empty query.
        return searchView == null ? "" : searchView.getQuery().toString().trim();
    }

    @Override
    protected void fetchPage()
    {
        // Infinite-scroll hook: loads the next page with the current query and filter.
        viewModel.loadMore(getSearchQuery(), getSelectedFilter());
    }

    public void updateDoneMenuItem(MenuItem doneMenuItem, int selectedCount)
    {
        doneMenuItem.setEnabled(selectedCount != 0);
        String title = getContext().getString(R.string.action_done);
        // Worked case: 3 selected enables the item and appends "(3)" to the done title; 0 disables
        // it and shows the plain title.
        doneMenuItem.setTitle(selectedCount != 0 ? title + "(" + selectedCount + ")" : title);
    }

    // Search submitted: reload from the first page
    @Override
    public boolean onQueryTextChange(String query)
    {
        viewModel.clearResults();
        // Uses the field's current text via getSearchQuery rather than the query argument.
        viewModel.loadMore(getSearchQuery(), getSelectedFilter());
        return true;
    }

    @Override
    public void onProjectSelected(Object project)
    {
        // Items from the adapter must be Project instances or this cast throws.
        ProjectActionsKt.open(((Project) project), getAppActivity());
    }

    @Override
    public void onProjectEdit(Object project)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("project_id", ((Project) project).getId());
        // The editor reads "project_id" and "mode" from this bundle.
        bundle.putParcelable("mode", EditProjectFragment.Mode.EDIT);
        navigateToPageWithBundle(EditProjectFragment.class, bundle);
    }

    public void bindViewModel()
    {
        viewModel = createViewModel();
        // A missing "extraUserId" reads as 0 through Bundle.getInt.
        viewModel.setMode(getArguments().getInt("extraUserId"));
        // Bound to the view lifecycle, so the observers detach with the view and are added again
        // when it is recreated.
        viewModel.getAdPosition().observe(getViewLifecycleOwner(), this::onLoadingStateChanged);
        viewModel.getResults().observe(getViewLifecycleOwner(), items -> adapter.setItems(items));
        viewModel.requestAds();
    }

    public void updateEmptyState(int loadingState)
    {
        // Base rule: the empty view appears only in states 11 or 0, only for the current user's
        // own list, and only without results.
        if ((loadingState != 11 && loadingState != 0) || viewModel.getMode() != App.getInstance().getUserManager().getUserId())
        {
            emptyViewContainer.setVisibility(View.GONE);
            return;
        }
        emptyViewContainer.setVisibility(viewModel.hasResults() ? View.GONE : View.VISIBLE);
    }

    public void onLoadingStateChanged(int loadingState)
    {
        switch (loadingState)
        {
            case 0:
                loadingView.setMode(0);
                adapter.setLoadingMode(0);
                refreshLayout.setRefreshing(false);
                break;
            case 3:
            case 14:
                refreshLayout.setRefreshing(false);
                // With results, the full loading view hides and the footer gets mode 3. Without
                // results, the loading view gets mode 2 and the footer 0.
                loadingView.setMode(viewModel.hasResults() ? 0 : 2);
                adapter.setLoadingMode(viewModel.hasResults() ? 3 : 0);
                break;
            case 1:
                // A footer spinner is shown when items are already listed, and the full loading
                // view otherwise.
                if (adapter.getContentCount() > 0)
                {
                    adapter.setLoadingMode(1);
                }
                else
                {
                    loadingView.setMode(1);
                }
                break;
            case 5:
            case 7:
                loadingDialog.dismiss();
                loadingView.setMode(0);
                break;
            case 11:
                adapter.setLoadingMode(0);
                loadingView.setMode(0);
                refreshLayout.setRefreshing(false);
                break;

            case 6:
            case 8:
            case 18:
                loadingView.setMode(0);
                loadingDialog.dismiss();
                MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                break;
            case 20:
                // Start over with an empty list and default search and filter
                adapter.setItems(new ArrayList<>());
                adapter.setLoadingMode(0);
                searchView.setQuery("", false);
                // Screens with the filter disabled keep their spinner selection.
                if (!isFilterDisabled())
                {
                    filterSpinner.setSelection(0, false);
                }
                viewModel.clearResults();
                viewModel.loadMore(getSearchQuery(), getSelectedFilter());
                break;
            case 4:
            case 53:
                loadingDialog.showDialog(getChildFragmentManager());
                break;
            case 13:
                adapter.setLoadingMode(1);
                break;
            case 15:
                loadingView.setMode(0);
                adapter.setLoadingMode(0);
                break;
        }
        // Runs after every state, including ones the switch ignores, so subclass overrides see
        // each state.
        updateEmptyState(loadingState);
    }

    // Search text changed
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Drops any pending delayed load, so only the last submission within the delay runs.
        handler.removeCallbacksAndMessages(null);
        // wait 300ms for user to finish typing
        handler.postDelayed(() -> {
            // Uses the submitted text rather than reading the field again.
            String sanitizedQuery = query.trim();
            viewModel.clearResults();
            viewModel.loadMore(sanitizedQuery, getSelectedFilter());
        }, 300);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adapter = new ProjectsAdapter(this);
        // Read once; the spinner entries a subclass sets must line up with these values.
        projectTypeValues = getResources().getStringArray(R.array.user_project_type_values);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_manage_project, container, false);

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        // The retry listener reads viewModel at click time, since the field is assigned only later
        // in bindViewModel.
        loadingView.setOnRetryListener(() -> viewModel.requestAds());

        loadingDialog = new LoadingDialog();

        recyclerHeader = view.findViewById(R.id.recycler_view_header);
        emptyViewContainer = view.findViewById(R.id.empty_view_container);
        // The subclass's empty layout goes into the container, so subclasses can find
        // empty_list_button after super.onCreateView returns.
        LayoutInflater.from(emptyViewContainer.getContext()).inflate(getEmptyLayoutRes(), emptyViewContainer, true);

        searchView = view.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        // Pull-to-refresh calls search with the current query and filter.
        refreshLayout.setOnRefreshListener(() -> viewModel.search(getSearchQuery(), getSelectedFilter()));

        filterSpinner = view.findViewById(R.id.filter_spinner);
        filterSpinner.setSelected(false);
        // Selection is set before the listener is attached.
        filterSpinner.setSelection(0, false);
        filterSpinner.setOnItemSelectedListener(this);

        View searchClear = searchView.findViewById(R.id.search_close_btn);
        if (searchClear != null)
        {
            // The clear button empties the text without submitting.
            searchClear.setOnClickListener(v -> searchView.setQuery("", false));
        }

        projectsRecycler = view.findViewById(R.id.recycler_view);
        projectsRecycler.setAdapter(adapter);

        String[] from = {"_id", "tag"};
        int[] to = new int[]{0, android.R.id.text1};
        // The suggestions adapter starts with a null cursor, so no suggestions show until a cursor
        // is set.
        SimpleCursorAdapter autocompleteAdapter = new SimpleCursorAdapter(getContext(),
                R.layout.view_discussion_autocomplete, null, from, to, -1000);
        ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text)).setTextSize(14);
        searchView.setSuggestionsAdapter(autocompleteAdapter);

        // Called last so every view it touches exists, since a state can be delivered as soon as
        // observation starts.
        bindViewModel();
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Detaches the adapter that outlives the view, so the released recycler no longer holds
        // it.
        projectsRecycler.setAdapter(null);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Stores the filter on the view model before the list is cleared and reloaded with it.
        viewModel.setFilter(getSelectedFilter());
        viewModel.clearResults();
        viewModel.loadMore(getSearchQuery(), getSelectedFilter());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The header needs both the recycler and the loading view, so it is attached only after
        // onCreateView has found them.
        recyclerHeader.attach(projectsRecycler, loadingView);
    }
}
