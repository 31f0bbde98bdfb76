/*
 * Lists code snippets from a view model, either for everyone or narrowed to one user's profile,
 * and lets the user search, filter by type and language, refresh, page, and act on each snippet.
 * Arguments are read in onCreate, views and spinners are built in onCreateView, and
 * onActivityCreated then obtains the CodeListPresenter, pushes the query and profile into it and
 * starts loading. Two observers drive the screen: the feed observer applies list changes to the
 * adapter by change kind, and the load-state observer switches the loading view, the adapter's
 * load mode and the empty views. Delete, rename, visibility toggles, searches and spinner picks go
 * to the view model, and their results reach the screen only through those observers.
 */
package com.ralritec.app.ui.playground;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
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

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.ui.base.InfiniteScrollingFragment;
import com.ralritec.app.ui.base.ItemListAdapter;
import com.ralritec.app.ui.common.actions.MenuUtils;
import com.ralritec.app.ui.common.dialog.CommonDialogsKt;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.TextInputDialog;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.common.widgets.FabController;
import com.ralritec.app.views.RecyclerViewHeader;
import com.ralritec.app.views.SearchViewInterop;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Code;
import com.ralritec.core.models.Item;

import app.courses.ItemListLiveData;
import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Codes tab showing saved code snippets for a language or profile.
 */
public class CodesFragment extends InfiniteScrollingFragment
        implements ItemListAdapter.ItemActionListener, FabController.FabClient {

    @Override
    protected String getImpressionKey() {
        return "CodePage";
    }

    /**
     * Bundle key under which onSaveInstanceState stores the view model's query and
     * onActivityCreated reads it back.
     */
    private static final String LAST_QUERY = "lastQuery";

    View mainContent;
    LoadingView loadingView;
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    Spinner filterSpinner;
    Spinner languageSpinner;
    View noCodesView;
    TextView noResultsView;
    protected PlaygroundCodeAdapter adapter;
    private SearchViewInterop searchView;
    private CodeListPresenter viewModel;
    private Menu menu;
    private MenuItem searchMenuItem;

    /**
     * Filter ints from the code_filters resource, indexed by filter spinner position; filterType
     * holds the picked value and stays -1 until the spinner reports a selection.
     */
    private int[] filterValues;
    private int filterType = -1;
    /**
     * Initial query from the initial_query argument; search() does not change it, because the live
     * query is held by the view model.
     */
    private String searchQuery = "";
    /**
     * Last value seen from the view model's getAdPosition stream; -1 means none has arrived yet,
     * which keeps the first updateEmptyState call in setupViewModel from showing an empty view
     * before any load.
     */
    private int loadState = -1;
    private boolean editorEnabled;
    private String language;
    /**
     * Null when no profile_id argument was given, since onCreate maps -1 to null; a non-null value
     * hides the header and the options menu and makes the empty state depend on whether it is the
     * current user.
     */
    private Integer profileId;
    /**
     * Language codes matching the language spinner positions, with "" at index 0 for the
     * all-languages entry; only built when editorEnabled is set.
     */
    private String[] languageCodes;

    /**
     * Snackbars go to the parent fragment's view when this fragment is nested, falling back to
     * this fragment's own view.
     */
    private View getParentView() {
        Fragment parent = getParentFragment();
        parent = parent == null ? this : parent;
        return parent.getView();
    }

    /**
     * Called from onPrepareOptionsMenu each time the menu is prepared, so it re-binds listeners on
     * the current search view.
     */
    private void setupSearchView(SearchViewInterop searchView) {
        this.searchView = searchView;
        this.searchView.setQueryHint(getString(R.string.discussion_search_hint));
        this.searchView.setMaxWidth(android.R.attr.width);
        // The view model's query wins over the initial argument query, so a query restored from
        // saved state or kept in the view model is shown instead of the original argument.
        String str = null;
        if (!viewModel.getQuery().isEmpty()) {
            str = viewModel.getQuery();
        } else if (!searchQuery.isEmpty()) {
            str = searchQuery;
        }

        if (str == null) {
            str = "";
        }

        // With a query present, the action view is expanded and filled without submitting (false),
        // so no new search runs; other menu items are hidden while expanded when
        // isSearchExpandable allows.
        if (!str.isEmpty()) {
            searchView.resetView();
            searchMenuItem.expandActionView();
            searchView.setQuery(str, false);
            if (isSearchExpandable()) {
                MenuUtils.setMenuItemsVisibility(this, menu, searchMenuItem, false);
            }
        }

        // Only submitting a query searches; typing alone does nothing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return false;
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (isSearchExpandable()) {
                    MenuUtils.setMenuItemsVisibility(CodesFragment.this, menu, searchMenuItem, false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search clears the query, which reloads the unfiltered list
                // through search().
                search("");
                if (isSearchExpandable()) {
                    MenuUtils.setMenuItemsVisibility(CodesFragment.this, menu, searchMenuItem, true);
                }
                return true;
            }
        });

        this.searchView.setOnClearedListener(() -> search(""));
    }

    /**
     * The adapter index is looked up when the user confirms, not when the dialog opens, so it
     * matches the list at that moment; cancelling does nothing.
     */
    private void confirmDelete(final Code code) {
        MessageDialog.createWithOptions(
                getContext(),
                R.string.playground_delete_title,
                R.string.playground_delete_message,
                R.string.action_delete,
                R.string.action_cancel,
                which -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        int index = adapter.indexOfCode(code);
                        viewModel.deleteCode(code, index);
                    }
                }
        ).showDialog(getChildFragmentManager());
    }

    private void promptRename(final Code code) {
        TextInputDialog.Builder builder = TextInputDialog.builder(getContext());
        builder.title(R.string.playground_rename_title);
        builder.hint(R.string.playground_rename_hint);
        builder.selectValue(true);
        builder.value(code.getName());
        builder.negativeButton(R.string.action_cancel);
        builder.positiveButton(R.string.action_rename);

        TextInputDialog dialog = builder.build();
        // The rule requires at least one non-space character; onConfirmed still checks for a blank
        // name before calling the view model.
        dialog.addRule(Pattern.compile("\\S+"), getString(R.string.playground_rename_empty_error));
        dialog.setCallback(new TextInputDialog.TextInputCallback() {
            @Override
            public void onConfirmed(String name) {
                if (StringUtils.isBlank(name)) {
                    return;
                }
                int index = adapter.indexOfCode(code);
                viewModel.renameCode(code, name, index);
            }
        });
        dialog.showDialog(getChildFragmentManager());
    }

    private void togglePublic(final Code code) {
        int index = adapter.indexOfCode(code);
        viewModel.toggleCodePublic(code, index);
    }

    /**
     * Focus leaves the search field first; an unchanged query returns early, so submitting the
     * same text twice neither logs nor reloads.
     */
    private void search(String query) {
        searchView.clearFocus();
        if (query.equals(viewModel.getQuery())) {
            return;
        }
        getApp().getEventsLogger().logEvent("codes_section_search");
        // Setting the query and then calling requestAds makes the view model reload with the new
        // query.
        viewModel.setQuery(query);
        viewModel.requestAds();
    }


    /**
     * loadState survives view recreation, so if a load was in state 1 with an empty adapter, the
     * loading view is switched to mode 1 before the observers are attached.
     */
    private void setupViewModel() {
        if (loadState == 1 && adapter.getItemCount() == 0) {
            loadingView.setMode(1);
        }

        // The view model is scoped to this fragment, so it and its feed outlive the view;
        // loadCachedItems must run after it is obtained and before the feed is observed.
        viewModel = ViewModelProviders.of(this).get(CodeListPresenter.class);
        loadCachedItems();

        // getLoadedCount selects how the change is applied: 4 inserts the item at getStartIndex, 5
        // removes that position, 7 redraws it, 9 redraws it and shows a public or private snackbar
        // from the code's new flag, and any other value passes the item list, start index and
        // total count to addItems.
        viewModel.getFeed().observe(getViewLifecycleOwner(), (result)-> {
            switch (result.getLoadedCount()) {
                case 4: {
                    Item item = (Item) result.getItems().get(result.getStartIndex());
                    adapter.insertItem(item, result.getStartIndex());
                    break;
                }
                case 5: {
                    adapter.removeItem(result.getStartIndex());
                    break;
                }
                case 7: {
                    adapter.notifyItemChanged(result.getStartIndex());
                    break;
                }
                case 9: {
                    adapter.notifyItemChanged(result.getStartIndex());
                    // The feed holds Item values; the double cast views them as Code so isPublic
                    // can be read.
                    final List<Code> codes = (List<Code>) (List<?>) result.getItems();
                    final Code code = codes.get(result.getStartIndex());
                    final int msgId = code.isPublic()
                            ? R.string.playground_code_public_snack
                            : R.string.playground_code_private_snack;
                    Snackbar.make(getParentView(), msgId, Snackbar.LENGTH_SHORT).show();
                    break;
                }
                default: {
                    adapter.addItems(result.getItems(), result.getStartIndex(), result.getTotalCount());
                    break;
                }
            }
        });

        viewModel.getAdPosition().observe(getViewLifecycleOwner(), integer -> {
            // Kinds 6 and 8 show the delete-failed snackbar and return when the view is active,
            // skipping the rest; when the view is inactive they go on to the normal handling
            // below.
            loadState = (Integer) integer;
            if (loadState == 6 || loadState == 8) {
                if (isViewActive()) {
                    Snackbar.make(getView(), R.string.playground_delete_failed, Snackbar.LENGTH_SHORT).show();
                    return;
                }
            }

            // Any state other than 2 stops the pull-to-refresh spinner.
            if (loadState != 2) {
                refreshLayout.setRefreshing(false);
            }

            // isEmpty is true only when the view model has no codes and the state is 0, or later
            // in the state 11 branch.
            boolean isEmpty = !viewModel.hasCodes() && loadState == 0;
            if (viewModel.hasCodes()) {
                loadingView.setMode(0);
                // With codes present, the full-screen loading view is hidden and the adapter shows
                // its own load mode; state 1 uses the adapter's mode only if rows exist, and
                // otherwise shows the full-screen loading view in mode 1.
                switch (loadState) {
                    case 3:
                        adapter.setLoadMode(3);
                        break;
                    case 1:
                        if (adapter.getItemCount() >= 1) {
                            adapter.setLoadMode(1);
                            break;
                        } else {
                            loadingView.setMode(1);
                            break;
                        }
                    default:
                        adapter.setLoadMode(0);
                        break;
                }
            } else {
                // Without codes, state 1 shows loading mode 1 and state 3 shows mode 2, each
                // clearing stale rows; state 11 marks the list empty and falls through to hide the
                // loading view.
                adapter.setLoadMode(0);

                switch (loadState) {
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
                        isEmpty = true;
                        // fall through
                    default:
                        loadingView.setMode(0);
                        break;
                }
            }

            // For example, no codes with state 0 gives isEmpty true, so updateEmptyState picks an
            // empty view and the adapter drops any rows.
            updateEmptyState(isEmpty);
            if (isEmpty) {
                adapter.clearItems();
            }
        });

        // The initial call uses the adapter's cached rows; while loadState is still -1 no empty
        // view is shown.
        updateEmptyState(adapter.getItemCount() == 0 && loadState != -1);
    }



    /**
     * Refills a fresh adapter from the view model's current feed value, for example after the view
     * is recreated; it returns early when the view model has no codes or the adapter already has
     * rows, so rows are not added twice.
     */
    private void loadCachedItems() {
        if (!viewModel.hasCodes() || adapter.hasItems()) {
            return;
        }
        List<Item> items = ((ItemListLiveData) viewModel.getFeed().getValue()).getItems();
        adapter.addItems(items, 0, 0);
    }

    /**
     * Chooses between the no-codes view and the no-results text. For example, filterType 6 with no
     * initial query and isEmpty true shows noCodesView, while any other filter shows noResultsView
     * with codes_no_results. On a profile, the no-codes view is used only for the current user's
     * own profile, and another user's profile gets the playground_no_codes_profile text instead.
     */
    private void updateEmptyState(boolean isEmpty) {
        boolean isEmptyViewable = filterType == 6 && searchQuery.isEmpty();
        boolean displayEmptyState = true;
        int message = filterType == 6 ? R.string.your_codes_no_results : R.string.codes_no_results;
        if (profileId != null) {
            displayEmptyState = profileId == getApp().getUserManager().getUserId();
            message = R.string.playground_no_codes_profile;
            isEmptyViewable = displayEmptyState;
        }

        noCodesView.setVisibility(isEmpty && isEmptyViewable ? View.VISIBLE : View.GONE);

        noResultsView.setVisibility(isEmpty && !isEmptyViewable ? View.VISIBLE : View.GONE);

        noResultsView.setText(message);
        // onStateChanged runs when the no-codes view is shown or when another user's profile is
        // viewed; in every other case onDismiss runs.
        if ((isEmpty && isEmptyViewable) || !displayEmptyState) {
            onStateChanged();
        } else {
            onDismiss();
        }
    }

    @Override
    public void refreshNow() {
        // The null guards here and in fetchPage cover calls that arrive before onActivityCreated
        // has created the view model.
        if (viewModel != null) {
            viewModel.requestAds();
        }
    }

    @Override
    protected void fetchPage() {
        if (viewModel != null) {
            viewModel.loadMore();
        }
    }

    /**
     * editorEnabled comes from getApp().isSupported() in onCreate; when it is set a language
     * picker is shown, otherwise a new editor opens directly.
     */
    void createNewCode() {
        if (editorEnabled) {
            CommonDialogsKt.showLanguagePicker(getMainActivity(), getChildFragmentManager());
        } else {
            navigateToDestination(CodeSession.newEditor());
        }
    }

    /**
     * Opens a per-code popup whose visibility item title reflects the code's current public flag;
     * every choice, including unknown ids, is reported as handled.
     */
    @Override
    public void onItemClick(Item item, View view) {
        Code code = (Code) item;
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.setGravity(Gravity.END);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.playground_code, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.action_switch_public)
                .setTitle(code.isPublic() ? R.string.action_switch_private : R.string.action_switch_public);
        popupMenu.setOnMenuItemClickListener(item2 -> {
            switch (item2.getItemId()) {
                case R.id.action_delete:
                    confirmDelete(code);
                    return true;
                case R.id.action_rename:
                    promptRename(code);
                    return true;
                case R.id.action_switch_public:
                    togglePublic(code);
                    return true;
                default:
                    return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onLoadMore() {
        fetchPage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViewModel();
        boolean isMyProfile = profileId != null && profileId == getApp().getUserManager().getUserId();
        if (savedInstanceState != null) {
            viewModel.setQuery(savedInstanceState.getString(LAST_QUERY, searchQuery));
        } else if (!searchQuery.isEmpty()) {
            viewModel.setQuery(searchQuery);
        }
        viewModel.setProfileId(profileId, isMyProfile);
        viewModel.loadAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_tab_playground);
        adapter = new PlaygroundCodeAdapter(getApp().getUserManager().getUserId());
        adapter.setItemListener(this);
        filterValues = getResources().getIntArray(R.array.code_filters);
        if (getArguments() != null) {
            language = getArguments().getString("codes_language");
            if (language != null) {
                language = CodeSession.normalizeLanguage(language);
            }
            profileId = getArguments().getInt("profile_id", -1);
            if (profileId == -1) {
                profileId = null;
            }
            searchQuery = getArguments().getString("initial_query", searchQuery);
        }
        if (language == null) {
            language = getString(R.string.code_editor_language);
        }
        if (getApp().isSupported()) {
            editorEnabled = true;
        }
        setHasOptionsMenu(profileId == null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.codes_menu, menu);
        this.menu = menu;
        searchMenuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setViewActive(true);
        View view = inflater.inflate(R.layout.fragment_playground_codes, container, false);
        mainContent = view.findViewById(R.id.main_content);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        filterSpinner = (Spinner) view.findViewById(R.id.filter_spinner);
        languageSpinner = (Spinner) view.findViewById(R.id.language_spinner);
        noCodesView = view.findViewById(R.id.no_codes);
        noResultsView = (TextView) view.findViewById(R.id.no_results);

        if (profileId != null) {
            view.findViewById(R.id.header).setVisibility(View.GONE);
        }

        view.findViewById(R.id.no_codes_button).setOnClickListener(view1 -> createNewCode());
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {
                CodesFragment codesFragment = CodesFragment.this;
                // Maps the chosen position to its filter value and sends it to the view model,
                // which reloads.
                codesFragment.filterType = codesFragment.filterValues[position];
                getApp().getEventsLogger().logEvent("codes_section_search");
                viewModel.setFilterType(filterType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getApp().getEventsLogger().logEvent("codes_section_search");
                // Position 0 sends "" for all languages.
                viewModel.setLanguage(languageCodes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(
                    R.color.app_primary_color_700,
                    R.color.app_primary_color,
                    R.color.app_accent_color,
                    R.color.app_accent_color_700
            );

            SwipeRefreshLayout.OnRefreshListener listener = () -> {
                // When refresh returns false the spinner is stopped at once; otherwise the
                // load-state observer stops it when a state other than 2 arrives.
                if (!viewModel.refresh()) {
                    refreshLayout.setRefreshing(false);
                }
            };

            refreshLayout.setOnRefreshListener(listener);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loadingView.setLayout(R.layout.view_default_playground);
        }

        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        // Retrying from the loading view reloads the same way a refresh does.
        loadingView.setOnRetryListener(() -> viewModel.requestAds());

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.code_filter_titles, R.layout.view_spinner_item_caps);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        filterSpinner.setAdapter(spinnerAdapter);
        // Profile views preselect the last filter entry without animating.
        if (profileId != null) {
            filterSpinner.setSelection(filterValues.length - 1, false);
        }

        if (editorEnabled) {

            final String[] codeLanguages = getResources().getStringArray(R.array.code_editor_languages);
            List<String> languageNamesList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.code_editor_language_names)));
            List<String> languageCodesList = new ArrayList<>(Arrays.asList(codeLanguages));

            // An all-languages entry with code "" is put in front of both lists so that names and
            // codes keep the same indices; the spinner then selects the current language's
            // position.
            languageNamesList.add(0, getString(R.string.filter_item_all));
            languageCodesList.add(0, "");

            languageCodes = languageCodesList.toArray(new String[languageCodesList.size()]);

            ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getContext(), R.layout.view_language_spinner_item, android.R.id.text1, languageNamesList);
            languageAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            languageSpinner.setAdapter(languageAdapter);
            languageSpinner.setVisibility(View.VISIBLE);
            languageSpinner.setSelection(languageCodesList.indexOf(language), false);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners on the released views are cleared, and loadingView is nulled while the
        // fragment and view model remain.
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
        // The search view exists only once the menu is inflated, so it is set up here rather than
        // in onCreateView.
        SearchViewInterop searchView = (SearchViewInterop) searchMenuItem.getActionView();
        if (searchView != null) {
            setupSearchView(searchView);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewModel != null) {
            // Saves the view model's query, which onActivityCreated reads back on recreation.
            outState.putString(LAST_QUERY, viewModel.getQuery());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is attached to the recycler view and the loading view found in onCreateView.
        RecyclerViewHeader header = (RecyclerViewHeader) view.findViewById(R.id.recycler_view_header);
        header.attachTo(
                (RecyclerView) view.findViewById(R.id.recycler_view),
                loadingView
        );
    }

    @Override
    public void onItemRemoved(Item item) {
        // Registers the code in the data store before navigating; the user's own code opens by id
        // and another user's by public id, both with its language.
        Code code = (Code) item;
        getApp().getDataStore().register(code);
        getApp().getEventsLogger().logEvent("codes_section_open_code");
        if (code.getUserId() == adapter.getCurrentUserId()) {
            navigateToDestination(CodeSession.forCodeIdWithLanguage(code.getId(), code.getLanguage()));
        } else {
            navigateToDestination(CodeSession.forPublicIdWithLanguage(code.getPublicId(), code.getLanguage()));
        }
    }

    @Override
    public void onFabClick() {
        createNewCode();
    }

    /**
     * Subclasses may return false to keep other menu items visible while the search is expanded.
     */
    protected boolean isSearchExpandable() {
        return true;
    }

    @Override
    public void onItemLongClick(Item item, View view) {
        Code code = (Code) item;
        if (profileId != null && this.profileId.intValue() == code.getUserId()) {
            return;
        }
        ProfileDestination profileDestination = ProfileDestination.create();
        profileDestination.withUserItem(code);
        profileDestination.withSharedView(view);
        navigateToDestination(profileDestination);
    }

    @Override
    public float getToolbarElevation() {
        return 0.0f;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_add_white;
    }
}
