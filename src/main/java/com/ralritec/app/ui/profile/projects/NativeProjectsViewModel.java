/*
 * Pages a user's hidden projects of the "Native" service 20 at a time; the filter argument is
 * ignored.
 */
package com.ralritec.app.ui.profile.projects;

import com.ralritec.core.models.profile.Project;

import java.util.List;

import retrofit2.Call;

public class NativeProjectsViewModel extends BaseProjectsFragment
{
    @Override
    protected Call<List<Project>> createCall(String type, boolean public_filter, String filter)
    {
        return projectsApi.getHiddenProjectsAsList(type, mode, offset, 20, "all", "Native");
    }
}
