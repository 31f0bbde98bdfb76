/*
 * Shows a user's hidden GitHub projects so they can be picked and made visible, and runs the
 * connect-and-sync flow. onCreateView wires the empty-list button, and bindViewModel watches the
 * connection state, opening the account-connect page once when it reads false. The empty-list
 * button or the sync menu item either asks the view model to sync or opens that page.
 * onLoadingStateChanged adds to the base handling: it shows the empty view, hides the connect
 * button after a requested sync settles, and keeps the sync item enabled except in state 1. The
 * done item sends the selected ids to updateVisibility.
 */
package com.ralritec.app.ui.profile.projects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.ViewModelProviders;

import app.bundle.BundleBuilder;

import com.ralritec.R;
import com.ralritec.app.ui.accounts.WebViewConnectAccountFragment;
import com.ralritec.app.ui.common.dialog.MessageDialog;

public class AddProjectGithubFragment extends ProjectsListFragment implements ProjectsAdapter.SelectionListener, View.OnClickListener
{
    /**
     * Typed copy of the reference createViewModel returns, so GitHub-only calls need no cast; it
     * stays null until the base bindViewModel calls createViewModel.
     */
    private GithubProjectsViewModel viewModel;
    private Button connectButton;
    private MenuItem doneMenuItem;
    private MenuItem syncMenuItem;
    /**
     * Set only when this fragment starts a sync. It is cleared on the next state 11 or 0, which
     * also hides the connect button.
     */
    private boolean syncRequested;
    /**
     * Makes the observer open the connect page at most once per fragment instance, even if the
     * state is published as false again.
     */
    private boolean connectShown;
    /**
     * Remembers the last enablement, because loading states can arrive before onCreateOptionsMenu
     * has created the sync item.
     */
    private boolean syncEnabled;

    @Override
    public BaseProjectsFragment createViewModel()
    {
        return viewModel = ViewModelProviders.of(this).get(GithubProjectsViewModel.class);
    }

    @Override
    public void onLoadingStateChanged(int loadingState)
    {
        super.onLoadingStateChanged(loadingState);
        // In any state other than 11 and 0 the empty view stays hidden. In those two states it
        // shows only when hasResults() is false.
        if (loadingState != 11 && loadingState != 0)
        {
            emptyViewContainer.setVisibility(View.GONE);
        }
        else
        {
            // Here the empty view is shown when there are no results for any user, unlike the base
            // rule, which also requires the listed user to be the current user.
            emptyViewContainer.setVisibility(viewModel.hasResults() ? View.GONE : View.VISIBLE);
            if (syncRequested)
            {
                syncRequested = false;
                connectButton.setVisibility(View.GONE);
            }
        }
        // Worked case: state 1 disables the item, and any later state such as 3 or 11 enables it
        // again.
        syncEnabled = loadingState != 1;
        if(syncMenuItem != null)
        {
            syncMenuItem.setEnabled(loadingState != 1);
        }

        // For states 14 and 3 with results, the base sets footer mode 3; this resets it to 0 and
        // forces the list visible.
        if((loadingState == 14 || loadingState == 3) && viewModel.hasResults())
        {
            projectsRecycler.setVisibility(View.VISIBLE);
            adapter.setLoadingMode(0);
        }
    }

    private void launchConnectAccount()
    {
        BundleBuilder builder = new BundleBuilder();
        // The connect page reads which service to connect from "extraConnectionType".
        builder.putString("extraConnectionType", "GitHub");
        navigateToPageWithBundle(WebViewConnectAccountFragment.class, builder.getBundle());
    }

    @Override
    public void bindViewModel()
    {
        super.bindViewModel();
        viewModel.getConnectionState().observe(getViewLifecycleOwner(), isConnected ->
        {
            // Ask to connect the account once when it turns out not to be connected
            if(!connectShown && isConnected != null && !isConnected)
            {
                connectShown = true;
                launchConnectAccount();
            }
        });
    }

    @Override
    public void onSelectionChanged()
    {
        updateDoneMenuItem(doneMenuItem, adapter.getSelectedIds().size());
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.empty_list_button:
                // A null value, meaning the connection check has not answered yet, falls into the
                // else branch and opens the connect page. The menu action instead ignores the tap
                // while the value is null.
                if(viewModel.getConnectionState().getValue() != null && viewModel.getConnectionState().getValue())
                {
                    syncRequested = true;
                    viewModel.syncGithub();
                }
                else
                {
                    launchConnectAccount();
                }
                ;break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.title_github);
        setHasOptionsMenu(true);
        // Passing false clears the adapter's editable flag, so rows on this screen are not in edit
        // mode.
        adapter.setSkipUpdate(false);
        adapter.setSelectionListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.add_project_github_menu, menu);
        doneMenuItem = menu.findItem(R.id.action_done);
        syncMenuItem = menu.findItem(R.id.action_sync);
        syncMenuItem.setVisible(true);
        // Enabled only once onLoadingStateChanged has seen a state other than 1.
        syncMenuItem.setEnabled(syncEnabled);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        connectButton = view.findViewById(R.id.empty_list_button);
        connectButton.setOnClickListener(this);
        filterSpinner.setVisibility(View.GONE);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_done:
                viewModel.updateVisibility(adapter.getSelectedIds());
                return true;
            case R.id.action_sync:
                // While the connected-accounts check is still pending the tap is consumed and
                // nothing happens.
                if(viewModel.getConnectionState().getValue() == null)
                {
                    return true;
                }
                if(viewModel.getConnectionState().getValue())
                {
                    syncRequested = true;
                    viewModel.syncGithub();
                }
                else
                {
                    launchConnectAccount();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The view model sets this flag when a successful ConnectionsUpdateEvent arrives. It is
        // cleared before the dialog is built, so the success message appears only once.
        if(viewModel.isConnectionUpdated())
        {
            viewModel.setConnectionUpdated(false);
            MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
            builder.setPositiveButton(R.string.action_ok);
            builder.setMessage(R.string.social_connection_succes);
            builder.show(getChildFragmentManager());
        }

    }

    @Override
    public int getEmptyLayoutRes()
    {
        return R.layout.view_empty_projects_github;
    }
}
