/*
 * A fragment that lists the current user's submitted lessons, loading 20 at a time from the
 * Factory/GetLessons endpoint. A status spinner and a language spinner filter the list.
 * loadLessons is called on scroll, on retry, and from reload. reload resets the paging state,
 * raises requestId so any reply still in flight is ignored, empties the adapter, and starts again
 * from index 0. Each reply adds its lessons to the adapter, marks the end of the list when the
 * page is short, switches the placeholder row, and updates the loading and empty views. From a
 * row's menu the user can edit a lesson, or delete it: the row is removed at once and put back if
 * the server reports a failure.
 */
package com.ralritec.app.ui.factory.lesson;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.widgets.FabController;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.views.LinearDividerDecoration;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.web.GetItemResult;
import com.ralritec.core.web.GetUserLessonResult;
import com.ralritec.core.web.ParamMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubmittedLessonsFragment extends AppFragment implements LessonAdapter.LessonActionListener, FabController.FabClient {
    private LessonAdapter adapter;
    private LoadingView loadingView;
    private SwipeRefreshLayout refreshLayout;
    private View mainContent;
    private View emptyView;
    private TextView emptyText;
    /**
     * Holds the filter value, taken from R.array.user_lesson_filters, for the type selection used
     * by the last load. The type spinner listener compares against it to find real changes.
     */
    private int selectedTypeIndex = 1;
    private int[] filterTypeValues;
    private boolean reachedEnd;
    private Spinner typeSpinner;
    private boolean needsReload;
    private Spinner languageSpinner;
    private List<String> languageFilterNames = new ArrayList<>();
    private boolean languageFilterReady;
    private String selectedLanguage = "";
    private String codesLanguage;
    /**
     * Each request saves its own number from this counter. A reply whose number no longer matches
     * is dropped.
     */
    private int requestId = 1;
    private RecyclerView recyclerView;
    private boolean loading;
    private int highlightedLessonId = 0;

    private void loadLessons(final boolean reload) {
        // The current selections are saved before the early-return guards, so the spinner
        // listeners compare against what the user last picked. Spinner positions index
        // filterTypeValues and languageFilterNames, so those arrays must be at least as long as
        // the spinner lists.
        selectedTypeIndex = filterTypeValues[typeSpinner.getSelectedItemPosition()];
        if (languageFilterReady) {
            // Language colors are shown only when a specific language is picked. Position 0 is the
            // "All" entry.
            adapter.setUseLanguageColors(languageSpinner.getSelectedItemPosition() > 0);
        }
        selectedLanguage = languageFilterNames.get(languageSpinner.getSelectedItemPosition());
        // Only one request runs at a time. Once the end of the list is reached, no more requests
        // are sent, but the refresh and footer indicators are still cleared.
        if (loading) return;
        if (reachedEnd) {
            finishLoading(true);
            return;
        }
        loading = true;
        updateEmptyState();

        final int id = ++requestId;
        int loaded = adapter.getLessonCount();
        // On a swipe refresh (reload true), SwipeRefreshLayout already shows its own spinner.
        // Otherwise a footer appears below the rows that are already loaded, or the full loading
        // view (mode 1) appears when the list is empty.
        if (!reload) {
            if (loaded > 0) {
                adapter.showLoadingFooter();
            } else {
                loadingView.setMode(1);
            }
        }

        // The number of lessons already loaded is used as the skip index, so each page starts
        // right after the last one.
        requestLessons(adapter.getLessonCount(), new Response.Listener<GetUserLessonResult>() {
            @Override
            public void onResponse(GetUserLessonResult result) {
                // The stale check comes before loading is cleared, so an old reply cannot clear
                // the flag that belongs to a newer request.
                if (id != requestId) return;
                loading = false;
                if (!isViewActive()) return;

                if (result.isSuccessful()) {
                    adapter.addLessons(result.getLessons());

                    // A page shorter than the 20 requested is taken as the last one: 13 lessons
                    // sets reachedEnd and shows the placeholder row. If the last page holds
                    // exactly 20, one more request is needed and it returns 0 lessons.
                    reachedEnd = result.getLessons().size() < 20;
                    adapter.setPlaceholderShown(reachedEnd);
                }

                // Mode 2 is used only when the request failed and no rows are shown. A failed next
                // page leaves the loaded list in place.
                finishLoading(adapter.getLessonCount() > 0 || result.isSuccessful());

                if (result.isSuccessful()) {
                    updateEmptyState();
                }
            }
        });
    }

    private void finishLoading(boolean successful) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        adapter.hideLoadingFooter();
        loadingView.setMode(successful ? 0 : 2);
    }

    /**
     * Asks the user to confirm, then deletes at once: the row is removed first and the server
     * request follows. The index is taken before removal so a failed delete puts the lesson back
     * where it was. A successful delete needs nothing more.
     */
    private void confirmDelete(final UserLesson lesson) {
        MessageDialog dialog = MessageDialog.createWithOptions(getContext(), R.string.submission_delete_title, R.string.submission_delete_message, R.string.action_delete, R.string.action_cancel, new MessageDialog.ResultListener() {
            @Override
            public void onResult(int option) {
                if (option == DialogInterface.BUTTON_POSITIVE) {
                    final int index = adapter.indexOfLesson(lesson);
                    adapter.removeLesson(lesson);
                    updateEmptyState();
                    getApp().getWebService().request(GetItemResult.class, "Factory/DeleteLesson", ParamMap.create().add("id", lesson.getId()), new Response.Listener<GetItemResult>() {
                        @Override
                        public void onResponse(GetItemResult result) {
                            if (result.isSuccessful()) return;

                            if (isViewActive()) {
                                adapter.restoreLesson(index, lesson);
                                updateEmptyState();
                                Snackbar.make(getView(), R.string.playground_delete_failed, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
        dialog.showDialog(getChildFragmentManager());
    }

    /**
     * loading is cleared because loadLessons returns early while it is set. requestId is raised
     * before the adapter is emptied, so a reply still on its way cannot add lessons from the old
     * filter.
     */
    private void reload(boolean reload) {
        reachedEnd = false;
        loading = false;
        loadingView.setMode(0);
        adapter.hideLoadingFooter();
        requestId++;
        adapter.clearLessons();
        loadLessons(reload);
        ViewCompat.setElevation(mainContent, 0.0F);
    }

    /**
     * With no rows and no load running, the plain empty text shows when a status filter is active
     * (type position not 0). The empty view with its create button shows when the list is
     * unfiltered.
     */
    private void updateEmptyState() {
        if (loading || adapter.getLessonCount() > 0) {
            emptyText.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            onDismiss();
        } else {
            if (typeSpinner.getSelectedItemPosition() != 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            onStateChanged();
        }
    }

    @Override
    public void refreshNow() {
        super.refreshNow();
        // The reload is put off: refreshContent or the next onCreateView checks needsReload.
        needsReload = true;
    }

    /**
     * Builds the paging and filter parameters for one page of 20. Language position 0 sends no
     * filter, and the last entry sends "other". The status sent is the type spinner position minus
     * 1, so position 1 sends status 0. It is based on the spinner position, not on
     * filterTypeValues.
     */
    protected void requestLessons(int skip, Response.Listener<GetUserLessonResult> listener) {
        ParamMap params = ParamMap.create()
            .add("index", skip)
            .add("count", 20);

        if (languageSpinner.getSelectedItemPosition() > 0) {
            if (languageSpinner.getSelectedItemPosition() == languageFilterNames.size() - 1) {
                params.add("language", "other");
            } else {
                params.add("language", languageFilterNames.get(languageSpinner.getSelectedItemPosition()));
            }
        }

        if (typeSpinner.getSelectedItemPosition() > 0) {
            params.add("status", typeSpinner.getSelectedItemPosition() - 1);
        }

        getApp().getWebService().request(GetUserLessonResult.class, "Factory/GetLessons", params, listener);
    }

    @Override
    public void onLessonClick(UserLesson lesson) {
        // Opening the highlighted lesson clears the highlight in the adapter. The fragment's own
        // highlightedLessonId is left as it is.
        if (lesson.getId() == highlightedLessonId) {
            adapter.setHighlightedLessonId(0);
        }
        Bundle args = new Bundle();
        args.putParcelable("argLesson", lesson);
        args.putBoolean("argAllowEdit", true);
        navigateToPageWithBundle(LessonPreviewAndSubmitFragment.class, args);
    }

    @Override
    public void onLessonMenuClick(final UserLesson lesson, View menuButton) {
        // Edit opens the creation page with the lesson. Delete goes through confirmDelete.
        PopupMenu popup = new PopupMenu(getContext(), menuButton, Gravity.END);
        popup.getMenuInflater().inflate(R.menu.submissions_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_edit:
                        Bundle args = new Bundle();
                        args.putParcelable("argLesson", lesson);
                        navigateToPageWithBundle(LessonCreationFragment.class, args);
                        break;
                    case R.id.action_delete:
                        confirmDelete(lesson);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    protected void onDelayedDestroy() {
        super.onDelayedDestroy();

        // The adapter is created in onCreate and outlives the view, so it is detached from the
        // RecyclerView being destroyed.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        // needsReload is cleared before reloading so the reload runs only once per request.
        if (needsReload) {
            needsReload = false;
            reload(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleRes(R.string.quiz_factory_your_submissions);
        // Creating the adapter here keeps the loaded rows when the view is rebuilt, and
        // onCreateView reuses them.
        adapter = new LessonAdapter(getContext());
        adapter.setListener(this);

        filterTypeValues = getResources().getIntArray(R.array.user_lesson_filters);

        if (getArguments() != null) {
            codesLanguage = getArguments().getString("codes_language");
            // Bundle.getInt gives 0 when "lesson_id" is missing, and 0 means no row is
            // highlighted.
            highlightedLessonId = getArguments().getInt("lesson_id");
            adapter.setHighlightedLessonId(highlightedLessonId);
        }
        if (this.codesLanguage == null) {
            codesLanguage = getString(R.string.code_editor_language);
        }
        // Nothing shown here sets this flag back to false, so onCreateView always builds the
        // language filter.
        languageFilterReady = true;
        selectedLanguage = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_submissions, container, false);
        mainContent = view.findViewById(R.id.main_content);
        loadingView = view.findViewById(R.id.loading_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.no_codes);
        emptyText = view.findViewById(R.id.no_code_text);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new LinearDividerDecoration(getContext(), LinearLayoutManager.VERTICAL));

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LinearDividerDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // getItemCount is the total row count, including the extra row. A load starts when
                // the last visible position is within 5 of the end: with 20 rows and position 15
                // visible, 20 <= 20 triggers it. The loading and reachedEnd guards in loadLessons
                // stop repeated requests.
                int visibleItemCount = layoutManager.getItemCount();
                if (visibleItemCount > 0 && visibleItemCount <= layoutManager.findLastVisibleItemPosition() + 5) {
                    loadLessons(false);
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload(true);
                }
            });
        }

        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                // Retrying continues paging from the current count without clearing the list.
                loadLessons(false);
            }
        });

        typeSpinner = (Spinner) view.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(getContext(), R.array.lesson_submissions_type, R.layout.view_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A reload happens only when the selected filter value differs from the one the
                // last load saved. A callback for the current selection does nothing.
                if (filterTypeValues[position] != selectedTypeIndex) {
                    getApp().getEventsLogger().logEvent("codes_section_sort");
                    reload(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        if (languageFilterReady) {
            String[] languages = getResources().getStringArray(R.array.code_editor_languages);
            ArrayList<String> languageNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.code_editor_language_names)));
            ArrayList<String> languageCodes = new ArrayList<>(Arrays.asList(languages));
            languageNames.add(0, "All");
            languageCodes.add(0, "");

            adapter.setLanguageColors(ColorUtils.loadLanguageColors(getResources()));

            // Clearing first stops entries from being duplicated when the view is rebuilt. The
            // order (All, the course languages, then Other) must match requestLessons, which
            // treats position 0 as no filter and the last position as "other".
            languageFilterNames.clear();
            languageFilterNames.add(getString(R.string.filter_item_all));
            List<CourseInfo> langs = getApp().getAdManager().getLessonFactoryCourses();

            for (int i = 0; i < langs.size(); i++) {
                languageFilterNames.add(langs.get(i).getLanguage());
            }
            languageFilterNames.add(getString(R.string.lf_other_language));

            languageSpinner = view.findViewById(R.id.language_spinner);

            ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getContext(), R.layout.view_language_spinner_item, android.R.id.text1, languageFilterNames);
            languageAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            languageSpinner.setAdapter(languageAdapter);

            languageSpinner.setVisibility(View.VISIBLE);
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selections are compared by language name against the one the last load
                    // saved.
                    if (!languageFilterNames.get(position).equals(selectedLanguage)) {
                        getApp().getEventsLogger().logEvent("codes_section_filter");
                        reload(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The empty view's button starts lesson creation the same way as the floating action
            // button.
            Button creatinbutton = view.findViewById(R.id.no_codes_button);
            creatinbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFabClick();
                }
            });
        }

        // A full load runs when nothing is cached or a refresh was requested while the view was
        // gone. Otherwise the retained rows are kept and only the empty state is updated.
        if (adapter.getLessonCount() == 0 || needsReload) {
            reload(false);
            needsReload = false;
        } else {
            updateEmptyState();
        }

        return view;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_add_white;
    }

    @Override
    public void onFabClick() {
        Bundle b = new Bundle();
        // The language spinner's position, not a language code, is passed on to the creation flow.
        b.putInt("argLanguage", languageSpinner.getSelectedItemPosition());
        navigateToPageWithBundle(CreateLessonSelectTypeFragment.class, b);
    }

    @Override
    public float getToolbarElevation() {
        return 0;
    }
}
