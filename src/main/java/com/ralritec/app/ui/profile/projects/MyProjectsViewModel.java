/*
 * Supplies a user's visible projects, filtered by the spinner's type value, 20 per page. For the
 * current user it registers on EventBus, so a CodeSavedEvent reloads the list through state 20,
 * except for one event right after a visibility update.
 */
package com.ralritec.app.ui.profile.projects;

import com.ralritec.app.App;
import com.ralritec.core.models.profile.Project;

import app.common.core.events.CodeSavedEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class MyProjectsViewModel extends BaseProjectsFragment
{
    @Override
    protected Call<List<Project>> createCall(String type, boolean public_filter, String filter)
    {
        // The search type and mode pass through; the filter becomes the last query argument.
        return projectsApi.getVisibleProjectsAsList(type, mode, offset, 20, "all", filter);
    }

    @Override
    protected String getPlacementKey()
    {
        // No placement key is supplied for this list.
        return null;
    }

    @Override
    public void setMode(int mode)
    {
        super.setMode(mode);
        if(App.getInstance().getUserManager().getUserId() == mode && !EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    // Stops receiving events
    @Override
    protected void onCleared()
    {
        super.onCleared();
        EventBus.getDefault().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe
    public void onProjectsUpdate(CodeSavedEvent event)
    {
        if(visibilityUpdated)
        {
            visibilityUpdated = false;
            return;
        }
        adPosition.setValue(20);
    }
}
