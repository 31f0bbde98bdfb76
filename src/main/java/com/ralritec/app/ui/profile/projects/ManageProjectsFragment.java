/*
 * Lists a user's visible projects. When the listed user is the current user, rows open the editor,
 * the adapter is put in editable mode, and the empty view keeps its add button. It acts as a
 * FabController client: isDismissable, getIconRes and onFabClick describe the add button, and
 * onLoadingStateChanged calls onDismiss when results exist and onStateChanged otherwise. A bottom
 * offset decoration is added or removed depending on the state, whether there are results, and
 * whether the list can scroll.
 */
package com.ralritec.app.ui.profile.projects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.lifecycle.ViewModelProviders;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.common.dialog.CommonDialogsKt;
import com.ralritec.app.ui.common.widgets.BottomOffsetDecoration;
import com.ralritec.app.ui.common.widgets.FabController;

public class ManageProjectsFragment extends ProjectsListFragment implements FabController.ToggleableFabClient, View.OnClickListener
{
    private MyProjectsViewModel viewModel;
    /**
     * Decoration added and removed by onLoadingStateChanged; created in onCreate so it exists
     * before any state arrives.
     */
    private BottomOffsetDecoration menuHelper;
    private Button addButton;

    @Override
    public BaseProjectsFragment createViewModel()
    {
        return viewModel = ViewModelProviders.of(this).get(MyProjectsViewModel.class);
    }

    @Override
    public void onProjectSelected(Object item)
    {
        // The owner edits their own projects instead of opening them
        if(viewModel.getMode() == App.getInstance().getUserManager().getUserId())
        {
            onProjectEdit(item);
        }
        else
        {
            super.onProjectSelected(item);
        }
    }

    @Override
    public void bindViewModel()
    {
        super.bindViewModel();
        // Runs after the base has called setMode, so getMode() already holds the listed user id;
        // for the owner this makes the adapter editable.
        adapter.setSkipUpdate(viewModel.getMode() == getApp().getUserManager().getUserId());
    }

    @Override
    public void updateEmptyState(int loadingState)
    {
        // Replaces the base rule. The empty view shows in states 11 and 0 without results for any
        // user, and for non-owners only the add button inside it is hidden.
        if ((loadingState != 11 && loadingState != 0) || viewModel.hasResults())
        {
            emptyViewContainer.setVisibility(View.GONE);
            return;
        }

        boolean isOwner = viewModel.getMode() == App.getInstance().getUserManager().getUserId();
        emptyViewContainer.setVisibility(View.VISIBLE);
        if (!isOwner)
        {
            addButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadingStateChanged(int loadingState)
    {
        super.onLoadingStateChanged(loadingState);
        // Worked case: state 11 with results on a list that cannot scroll adds the decoration.
        // State 1, or any state without results, removes it if the list can scroll.
        if ((loadingState != 3 && loadingState != 11 && loadingState != 14) || !viewModel.hasResults())
        {
            if (canScrollVertically())
            {
                projectsRecycler.removeItemDecoration(menuHelper);
            }
        }
        else if (!canScrollVertically())
        {
            projectsRecycler.addItemDecoration(menuHelper);
        }

        // The add button follows hasResults(): shown while it is true and hidden otherwise.
        if(viewModel.hasResults())
        {
            onDismiss();
        }
        else
        {
            onStateChanged();
        }
    }

    @Override
    public boolean isDismissable()
    {
        // Compares the "extraUserId" argument with the current user; for the owner the add button
        // is not dismissable.
        return getArguments().getInt("extraUserId") != App.getInstance().getUserManager().getUserId();
    }

    @Override
    public boolean isFilterDisabled()
    {
        // Returning true makes the base skip resetting the spinner when a state 20 reload starts.
        return true;
    }

    @Override
    public int getIconRes()
    {
        return R.drawable.ic_add_white;
    }

    @Override
    public int getEmptyLayoutRes()
    {
        return R.layout.view_empty_projects_manage;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.empty_list_button:
                onFabClick();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.projects);
        menuHelper = new BottomOffsetDecoration();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        addButton = view.findViewById(R.id.empty_list_button);
        addButton.setOnClickListener(this);
        // Setup for spinner customization
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.user_project_types, R.layout.view_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        filterSpinner.setAdapter(spinnerAdapter);
        return view;
    }

    @Override
    public void onFabClick()
    {
        // Both the empty-list button and the floating button open the same add-project dialog.
        CommonDialogsKt.showAddProjectDialog(getAppActivity(), getChildFragmentManager());
    }
}
