/*
 * Selection screen for a user's hidden native projects, without the GitHub connection or sync
 * logic. The adapter reports selection changes, which update the done item's title and enablement.
 * Choosing done passes the selected ids to the view model's updateVisibility.
 */
package com.ralritec.app.ui.profile.projects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;

import com.ralritec.R;

public class AddProjectNativeFragment extends ProjectsListFragment implements ProjectsAdapter.SelectionListener
{
    private MenuItem doneMenuItem;
    private NativeProjectsViewModel viewModel;

    @Override
    public BaseProjectsFragment createViewModel()
    {
        // Also stores the typed reference used by onOptionsItemSelected; the base bindViewModel
        // makes this call.
        return viewModel = ViewModelProviders.of(this).get(NativeProjectsViewModel.class);
    }

    @Override
    public void onSelectionChanged()
    {
        updateDoneMenuItem(doneMenuItem, adapter.getSelectedIds().size());
    }

    @Override
    public int getEmptyLayoutRes()
    {
        return R.layout.view_empty_projects_native;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.tite_native);
        setHasOptionsMenu(true);
        // The adapter is created in the base onCreate, so it must run before this line.
        adapter.setSelectionListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // This reuses the GitHub screen's menu resource. Only the done item is looked up, so the
        // sync item keeps whatever visibility the resource gives it.
        inflater.inflate(R.menu.add_project_github_menu, menu);
        doneMenuItem = menu.findItem(R.id.action_done);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        filterSpinner.setVisibility(View.GONE);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.action_done)
        {
            viewModel.updateVisibility(adapter.getSelectedIds());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
