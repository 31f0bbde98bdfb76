/*
 * Lets the author pick one lesson to add as related content, by searching or browsing the full
 * list. Clearing the search reloads the full list through Factory/GetLessons; a typed query calls
 * Factory/SearchLessons. The lesson being edited is taken from argLesson and removed from the
 * results, so it cannot be chosen for itself. Tapping a result appends it to the lesson and hands
 * the lesson back under extra_user_lesson with code 9506, the code RelevantContentFragment checks.
 * The query field keeps the last failed query, so the retry action repeats that request.
 */
package com.ralritec.app.ui.factory.lesson;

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
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.learn.CollectionListAdapter;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Collection;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.web.GetItemResult;
import com.ralritec.core.web.ParamMap;

import java.util.ArrayList;

public class RelevantContentSelectionFragment extends LessonFactoryBaseFragment {

    private TextView noResultText;
    private CollectionListAdapter.CollectionItemAdapter adapter;
    private LoadingView loadingView;
    /**
     * Starts empty, so a retry before any failure loads the full list.
     */
    private String query;
    private UserLesson lesson;

    public RelevantContentSelectionFragment() {
        query = "";
    }

    private void setupSearchView(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchLessons(query);
                // Returning false leaves the submit event to SearchView's default handling after
                // the search starts.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Once the field is cleared while no results are shown, the full list is reloaded;
                // other text changes do nothing until submit.
                if (newText.length() == 0 && adapter.getContentCount() == 0) {
                    searchLessons("");
                    return true;
                } else {
                    return false;
                }
            }
        });
        View closeBtn = searchView.findViewById(R.id.search_close_btn);
        if (closeBtn != null) {
            // The close button only empties the query without submitting it; the empty text then
            // reaches onQueryTextChange.
            closeBtn.setOnClickListener(v1 -> searchView.setQuery("", false));
        }
    }

    private void searchLessons(String query) {
        ParamMap  params = ParamMap.create();
        String endPoint;
        // A null or empty query lists all lessons, and any other text searches.
        if (query != null && query.length() > 0) {
            params.add("query", query);
            endPoint = "Factory/SearchLessons";
        } else {
            endPoint = "Factory/GetLessons";
        }
        // Old results are cleared before the request, so the screen never mixes two queries.
        adapter.resetItems();
        params.add("index", 0).add("count", -1);
        loadingView.setMode(1);
        noResultText.setVisibility(View.GONE);
        getApp().getWebService().request(GetItemResult.class, endPoint, params, result -> {
            if (result.isSuccessful()) {
                ArrayList<Collection.Item> items = result.getLessons();
                for (Collection.Item i : items) {
                    // Only the first result with the same id as the lesson being edited is
                    // removed. The loop stops right after the removal, so the list is not changed
                    // while it is still being iterated.
                    if (lesson.getId() == i.getId()) {
                        items.remove(i);
                        break;
                    }
                }
                adapter.replaceItems(items);
                loadingView.setMode(0);
                noResultText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            } else {
                // The parameter shadows the field, so the class name is needed to store the failed
                // query for the retry listener.
                RelevantContentSelectionFragment.this.query = query;
                loadingView.setMode(2);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.lf_relevant_content_heading));
        // Without this call the fragment's onCreateOptionsMenu is not invoked and the search item
        // never appears.
        setHasOptionsMenu(true); // Needed for toolbar menu
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.follow_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        if (searchView != null) {
            setupSearchView(searchView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_relevant_content_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lesson = getArgsOrEmpty().getParcelable("argLesson");
        loadingView = view.findViewById(R.id.loading_view);
        noResultText = view.findViewById(R.id.no_result_text);
        RecyclerView recyclerView = view.findViewById(R.id.relevant_lessons_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new CollectionListAdapter.CollectionItemAdapter();
        adapter.setItemLayoutRes(R.layout.view_collection_item_search);
        adapter.setLanguageColors(ColorUtils.loadLanguageColors(getResources()));
        adapter.setListener(new CollectionListAdapter.CollectionItemListener(){

            @Override
            public void onItemClicked(Collection.Item item) {
                // The chosen item is added to the lesson's related list before the lesson is put
                // into the result, so the caller receives it already attached.
                lesson.addRelevantLesson(item);
                Intent data = new Intent();
                data.putExtra("extra_user_lesson",lesson);
                setResultAndFinish(9506,data);
                clearBackStack();
            }

            @Override
            public void onLoadMore() {

            }
        });
        recyclerView.setAdapter(adapter);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(() -> searchLessons(query));
        // The full lesson list loads as soon as the view is ready, before any query is typed.
        searchLessons("");
    }
}
