/*
 * Adapter base that holds the row action listener and an editable flag. setSkipUpdate writes that
 * flag, and onLoadMore does nothing.
 */
package com.ralritec.app.ui.profile.projects;

import com.ralritec.app.ui.base.LoadMoreAdapter;

public abstract class ProjectsBaseViewModel extends LoadMoreAdapter
{
    protected ProjectActionListener listener;
    protected boolean editable;

    public void setSkipUpdate(boolean skipUpdate)
    {
        this.editable = skipUpdate;
    }

    @Override
    protected void onLoadMore()
    {
    }

}
