/*
 * Lists a user's hidden GitHub projects, tracks whether a GitHub account is connected, and starts
 * a server-side sync. Loading states go out through adPosition: 14 when the network is
 * unavailable, 1 while syncing, 3 on a failed sync, and 20 to make the fragment reload from the
 * start. The connection flag is fetched from the connected-accounts endpoint on first need and
 * later set to true by a ConnectionsUpdateEvent. EventBus registration happens in setMode only
 * when the mode equals the current user id, and onCleared unregisters.
 */
package com.ralritec.app.ui.profile.projects;

import androidx.lifecycle.LiveData;

import app.common.core.events.CodeSavedEvent;
import app.courses.core.events.ConnectionsUpdateEvent;

import com.ralritec.app.App;
import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.ProjectsApiService;
import com.ralritec.core.models.ConnectedAccount;
import com.ralritec.core.models.profile.Project;
import com.ralritec.core.web.ConnectionResult;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GithubProjectsViewModel extends BaseProjectsFragment
{
    /**
     * Set on a successful ConnectionsUpdateEvent; the fragment's onResume reads and clears it to
     * show one success message.
     */
    private boolean connectionUpdated = false;
    /**
     * Null until checkGithubConnection gets a successful answer, then true or false.
     */
    private androidx.lifecycle.MutableLiveData<Boolean> connectionState = new androidx.lifecycle.MutableLiveData<>();
    /**
     * Stops overlapping requests. bindViewModel calls setMode and then requestAds, and both call
     * checkGithubConnection, so the second call returns early while the first is pending.
     */
    private boolean requestInFlight;

    public LiveData<Boolean> getConnectionState()
    {
        return connectionState;
    }

    public boolean isConnectionUpdated()
    {
        return connectionUpdated;
    }

    public void setConnectionUpdated(boolean connectionUpdated)
    {
        this.connectionUpdated = connectionUpdated;
    }

    public void syncGithub()
    {
        if(!webService.isNetworkAvailable())
        {
            adPosition.setValue(14);
            return;
        }
        // Published before the request so the fragment disables the sync item and shows progress.
        adPosition.setValue(1);
        ProjectsApiService projectsService = RetroApiBuilder.getClient("https://api2.example/v2/projects/", true).create(ProjectsApiService.class);
        projectsService.syncGithub().enqueue(new Callback<Void>()
        {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response)
            {
                if(!response.isSuccessful())
                {
                    adPosition.setValue(3);
                    return;
                }
                // A successful sync publishes 20, so the fragment clears the list and loads it
                // again.
                adPosition.setValue(20);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t)
            {
                adPosition.setValue(3);
            }
        });
    }

    // Stops receiving events
    @Override
    protected void onCleared()
    {
        super.onCleared();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void requestAds()
    {
        checkGithubConnection();
        super.requestAds();
    }

    @Override
    protected Call<List<Project>> createCall(String type, boolean public_filter, String filter)
    {
        // The type and mode are passed through, but the filter argument is ignored; the service is
        // always "GitHub", fetched 20 per page from the current offset.
        return projectsApi.getHiddenProjectsAsList(type, mode, offset, 20, "all", "GitHub");
    }

    @org.greenrobot.eventbus.Subscribe
    public void onConnectionsUpdateEvent(ConnectionsUpdateEvent event)
    {
        if(event.isUpdated())
        {
            connectionState.setValue(true);
            connectionUpdated = true;
            // Reloads the list, since the newly connected account may add projects.
            adPosition.setValue(20);
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onProjectsUpdate(CodeSavedEvent event)
    {
        // One CodeSavedEvent right after a visibility update is skipped and the flag cleared; any
        // other event reloads through state 20.
        if(visibilityUpdated)
        {
            visibilityUpdated = false;
            return;
        }
        adPosition.setValue(20);
    }

    private void checkGithubConnection()
    {
        if(requestInFlight)
        {
            return;
        }
        // Once known, the state is never fetched again; later changes arrive only through
        // ConnectionsUpdateEvent.
        if(connectionState.getValue() != null)
        {
            return;
        }
        requestInFlight = true;
        App.getInstance().getWebService().request(ConnectionResult.class, "Profile/GetConnectedAccounts", null, result ->
        {
            requestInFlight = false;
            if(!result.isSuccessful())
            {
                // On failure the state stays null, so the next call to this method retries.
                return;
            }
            boolean hasGithub = false;
            for(ConnectedAccount account : result.getConnections())
            {
                // Compared exactly and case-sensitively, so only a service named "GitHub" counts.
                if(account.getService().equals("GitHub"))
                {
                    hasGithub = true;
                    break;
                }
            }
            connectionState.setValue(hasGithub);
        });
    }

    @Override
    public void setMode(int mode)
    {
        super.setMode(mode);
        if(App.getInstance().getUserManager().getUserId() == mode && !EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        // Runs for every mode, not only the current user's.
        checkGithubConnection();
    }
}
