package com.ralritec.app.ui.profile.projects;

import com.ralritec.app.ui.base.LoadMoreAdapter;

public abstract class ProjectsBaseViewModel extends LoadMoreAdapter
{
    protected ProjectActionListener projectsListener;
    /**
     * The GitHub screen sets this to false. The manage screen sets it to true only on the owner's
     * list.
     */
    protected boolean skipUpdate;

    public void setSkipUpdate(boolean skipUpdate)
    {
        this.skipUpdate = skipUpdate;
    }

    @Override
    protected void onLoadMore()
    {
    }

}
