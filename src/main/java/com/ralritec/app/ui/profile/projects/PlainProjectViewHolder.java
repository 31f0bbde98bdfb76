/*
 * Project row with no extra block. bindProject adds nothing, so the row shows only what the base
 * holder binds. The create factory matches the other holders' shape.
 */
package com.ralritec.app.ui.profile.projects;

import android.view.View;

import com.ralritec.core.models.profile.Project;

public class PlainProjectViewHolder extends ProjectViewHolder
{
    private PlainProjectViewHolder(View itemView, ProjectActionListener listener, boolean selectable)
    {
        super(itemView, listener, selectable);
    }

    public static PlainProjectViewHolder create(View view, ProjectActionListener listener, boolean selectable)
    {
        return new PlainProjectViewHolder(view, listener, selectable);
    }

    @Override
    public void bindProject(Project project)
    {

    }
}
