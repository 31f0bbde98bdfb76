/*
 * A wizard page where the user picks skills from suggestions loaded by SkillsViewModel, can find
 * more through SearchSkillsFragment, and saves the choice. SkillSelectionAdapter holds the
 * selection and reports changes and a reached limit back here. The title shows the count against
 * the skills_limit resource, and continue needs at least one skill. The view model's status drives
 * the loading view, a save dialog and, on success, the parent's showNextPage(). The view model and
 * adapter are made in onCreate, before any view exists, and observers attach in onActivityCreated.
 */
package com.ralritec.app.ui.profile.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.profile.skills.SearchSkillsFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Skill;

import app.bundle.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

public class ProfileWizardSkillsFragment extends AppFragment implements View.OnClickListener, SkillSelectionAdapter.SelectionListener {

    private ViewGroup scrollView;

    private LoadingView loadingView;

    private TextView titleView;
    private SkillSelectionAdapter adapter;
    private Button continueButton;

    private LoadingDialog loadingDialog;

    private SkillsViewModel viewModel;

    @Override
    public void onSelectionChanged(List<Skill> selectedItems) {
        // An empty selection disables continue and shows the plain title. With 3 skills chosen,
        // the title is formatted with 3 and the limit.
        continueButton.setEnabled(!selectedItems.isEmpty());
        titleView.setText(selectedItems.isEmpty()
                ? getString(R.string.profile_wizard_skills_title)
                : getString(
                        R.string.profile_wizard_skills_with_limit_title,
                        selectedItems.size(),
                        getResources().getInteger(R.integer.skills_limit)
                ));
    }

    @Override
    public void onLimitReached() {
        // Shakes the title, which is the view that shows the limit.
        ViewAnimator.shake(titleView, 30, 8);
    }

    private void observeState() {
        viewModel.getStatus().observe(getViewLifecycleOwner(), status -> {
            // The list is hidden only at statuses 1 and 3. During a save (71) it stays visible
            // under the dialog.
            scrollView.setVisibility(status == 3 || status == 1 ? View.GONE : View.VISIBLE);
            switch (status) {
                case 1:
                    loadingView.setMode(1);
                    break;
                case 3:
                    loadingView.setMode(2);
                    break;
                case 0:
                    loadingView.setMode(0);
                    break;
                case 71:
                    loadingDialog.showDialog(getChildFragmentManager());
                    break;
                case 7:
                    // Success advances through the parent, which must implement ProfileWizardHost
                    // for this cast to work.
                    loadingDialog.dismiss();
                    ((ProfileWizardHost)getParentFragment()).showNextPage();
                    break;
                case 14:
                    MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                    break;
                case 8:
                    loadingDialog.dismiss();
                    MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                    break;
            }
        });
        viewModel.getSuggestions().observe(getViewLifecycleOwner(), skills -> adapter.setSkills(skills));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        observeState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isLastPage = getArguments().getBoolean("is_last_page", false);

        viewModel = ViewModelProviders.of(this).get(SkillsViewModel.class);
        // Loading starts in onCreate, so suggestions are requested once per fragment instance
        // rather than on each view rebuild.
        viewModel.setRefreshing(isLastPage);
        viewModel.loadSuggestions();

        // The adapter, and the selection it holds, outlive the view, so choices survive a view
        // rebuild.
        adapter = new SkillSelectionAdapter(getResources().getInteger(R.integer.skills_limit), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_wizard_skills, container, false);

        boolean isLastPage = getArguments().getBoolean("is_last_page", false);

        scrollView = view.findViewById(R.id.scroll_view);

        titleView = view.findViewById(R.id.skills_title_text_view);
        RecyclerView recyclerView = view.findViewById(R.id.skills_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Stopping the list as soon as a fling starts to settle means it moves only while
                // being dragged.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    recyclerView.stopScroll();
                }
            }
        });
        Button addMoreButton = view.findViewById(R.id.add_more_button);
        addMoreButton.setOnClickListener(this);

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setDarkModeEnabled(true);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setOnRetryListener(() -> {
            viewModel.loadSuggestions();
        });

        continueButton = view.findViewById(R.id.continue_button);
        continueButton.setText(isLastPage ? R.string.profile_wizard_action_add_to_profile : R.string.profile_wizard_action_continue);
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(this);
        // Brings the button and title in line with a selection kept from before a view rebuild.
        onSelectionChanged(new ArrayList<>(adapter.getSelectedSkills()));

        loadingDialog = new LoadingDialog();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 51001 matches the request made by the add-more button. Only an OK result carrying
        // search_request_result selects a skill.
        if (requestCode == 51001 && resultCode == Activity.RESULT_OK) {
            if (data.getExtras() != null && data.getExtras().containsKey("search_request_result")) {
                Skill skill = data.getExtras().getParcelable("search_request_result");
                adapter.selectSkill(skill);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_more_button:
                Bundle bundle = new Bundle();
                // The current selection goes to the search screen as excluded_skills, copied into
                // a new list.
                bundle.putParcelableArrayList("excluded_skills", new ArrayList<>(adapter.getSelectedSkills()));
                navigateForResultWithBundle(SearchSkillsFragment.class, bundle, 51001);
                break;
            case R.id.continue_button:
                // Saves whatever the adapter holds, and the result comes back through the status
                // observer.
                viewModel.saveSkills(adapter.getSelectedSkills());
                break;
        }
    }
}
