/*
 * Base search-style view model for a user's project list. requestAds checks the network, clears
 * earlier results and starts loading with the current query and filter. updateVisibility sends one
 * batch visibility change for the chosen project ids. Both report progress and outcome by writing
 * numeric codes into adPosition, which observers read. initDefaults builds projectsApi, so it has
 * to run before updateVisibility is called.
 */
package com.ralritec.app.ui.profile.projects;

import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.ProjectsApiService;
import com.ralritec.app.data.remote.model.request.ProjectVisibilityRequest;
import com.ralritec.app.ui.base.SearchViewModel;
import com.ralritec.core.models.SearchItem;
import com.ralritec.core.models.profile.Project;

import app.common.core.events.CodeSavedEvent;

import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import kotlin.Unit;

public abstract class BaseProjectsFragment extends SearchViewModel<Project> {

    public ProjectsApiService projectsApi;

    /**
     * Set only after a successful visibility call and never reset here, so it records that at
     * least one update has gone through since this object was created.
     */
    public boolean visibilityUpdated = false;
    /**
     * Passed as the second argument to loadMore in requestAds; it stays "all" until setFilter
     * changes it.
     */
    private String filter = "all";
    public int mode;

    public int getMode() {
        return mode;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void updateVisibility(Set<Integer> items) {
        adPosition.setValue(4);
        // Joins the ids into one comma-separated string, e.g. {3, 8, 12} gives "3,8,12". The order
        // follows the set's iteration order, and an empty set gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (Integer id : items) {
            if (builder.length() != 0) {
                builder.append(",");
            }
            builder.append(id);
        }
        // The request object is always built with true; the joined ids travel as the second
        // argument.
        Call<Unit> result = projectsApi.updateProjectVisibility(new ProjectVisibilityRequest(true), builder.toString());
        result.enqueue(new Callback<Unit>() {
            @Override
            public void onResponse(Call<Unit> call, Response<Unit> response) {
                if (response.isSuccessful()) {
                    visibilityUpdated = true;
                    adPosition.setValue(7);
                    // Components listening on the default EventBus learn of the change through a
                    // CodeSavedEvent.
                    EventBus.getDefault().post(new CodeSavedEvent());
                } else {
                    adPosition.setValue(18);
                }
            }

            @Override
            public void onFailure(Call<Unit> call, Throwable t) {
                adPosition.setValue(18);
            }
        });
    }

    @Override
    public void requestAds() {
        // Without a network the load is skipped and adPosition gets 14; results already loaded
        // stay in place.
        if (!webService.isNetworkAvailable()) {
            adPosition.setValue(14);
            return;
        }

        // Results are cleared first so the new query and filter don't append to the old list.
        clearResults();
        adPosition.setValue(1);
        loadMore(query, filter);
    }

    @Override
    public Class<? extends SearchItem> getSearchItemClass() {
        return Project.class;
    }

    @Override
    protected void initDefaults() {
        projectsApi = RetroApiBuilder.getClient("https://api2.example/v2/projects/", true).create(ProjectsApiService.class);
    }

    @Override
    protected List<? extends SearchItem> convertItems(List<Project> items) {
        return items;
    }
}
