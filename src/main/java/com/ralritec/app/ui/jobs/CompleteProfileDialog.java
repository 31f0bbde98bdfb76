/*
 * Shows the user's profile completeness items in a dialog and sends each tapped item to the screen
 * that completes it. onCreate creates the adapter and a view model scoped to this dialog.
 * onCreateView binds the views and then calls observeViewModel, which subscribes to page state and
 * completeness data and starts loading with refresh. A tapped item is routed by the last path
 * segment of its link, either to a profile screen or to the deep link router, and the dialog then
 * closes after a short delay.
 */
package com.ralritec.app.ui.jobs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ui.common.dialog.AppDialog;
import com.ralritec.app.ui.deeplink.DeepLinkRouter;
import com.ralritec.app.ui.profile.bio.EditBioFragment;
import com.ralritec.app.ui.profile.completeness.CompletenessAdapter;
import com.ralritec.app.ui.profile.overview.OverviewFragment;
import com.ralritec.app.ui.profile.skills.ManageSkillsFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.profile.OverviewAction;
import com.ralritec.core.models.profile.OverviewSection;
import com.ralritec.core.models.profile.ProfileCompletenessItem;

import java.util.List;

public class CompleteProfileDialog extends AppDialog implements CompletenessAdapter.ItemClickListener, View.OnClickListener {

    private CompletenessAdapter adapter;
    private ProfileCompletenessViewModel viewModel;

    private RecyclerView recyclerView;
    private View contentView;
    private LoadingView loadingView;

    private void dismissDelayed() {
        // Posts dismiss to run 200 ms later on the calling thread's looper instead of closing the
        // dialog at once.
        new Handler().postDelayed(this::dismiss, 200);
    }

    private void observeViewModel() {
        viewModel.getCurrentPage().observe(getViewLifecycleOwner(), state -> {
            // Content is shown only for state 0; every other code hides it while keeping its
            // space. Codes not listed in the switch leave the loading view's mode as it was.
            contentView.setVisibility(state == 0 ? View.VISIBLE : View.INVISIBLE);

            // Map the view model's state code to the loading view mode
            switch(state){
                case 0:
                case 14:
                    loadingView.setMode(0);
                    break;
                case 3:
                    loadingView.setMode(2);
                    break;
                case 1:
                    loadingView.setMode(1);
                    break;
            }
        });

        viewModel.getCompleteness().observe(getViewLifecycleOwner(), profileCompleteness -> {
            // Each new completeness value replaces the adapter's items.
            adapter.setItems(profileCompleteness.getItems());
        });
        // Loading starts only once both observers are attached; the retry button on the loading
        // view calls the same refresh.
        viewModel.refresh();
    }

    @Override
    public void onItemClick(ProfileCompletenessItem item) {

        // Only the last path segment picks the target, so a link ending in /profile/skills opens
        // ManageSkillsFragment. A link with no path segments returns without closing the dialog.
        List<String> segments = Uri.parse(item.getLink()).getPathSegments();

        if(segments.size() <= 0){
            return;
        }

        switch (segments.get(segments.size()-1)){
            case "about" : openScreen(EditBioFragment.class); break;
            case "skills" : openScreen(ManageSkillsFragment.class); break;
            // Projects and create both open the user's overview, each with its own section and the
            // popup action to show there.
            case "projects" : registerListener(OverviewFragment.newInstanceWithSectionAndAction(getApp().getUserManager().getUserId(),
                    OverviewSection.PROJECTS,
                    OverviewAction.SHOW_PROJECTS_POPUP));

                break;
            case "create" : registerListener(OverviewFragment.newInstanceWithSectionAndAction(getApp().getUserManager().getUserId(),
                    OverviewSection.BACKGROUND,
                    OverviewAction.SHOW_BACKGROUND_POPUP));

                break;
            // Any other last segment hands the full link to DeepLinkRouter on the current
            // activity.
            default: new DeepLinkRouter(getApp().getCurrentActivity()).open(item.getLink());
        }

        dismissDelayed();
    }

    @Override
    public void onClick(View v) {

        // Open profile navigates and then closes after the delay; cancel closes at once.
        switch (v.getId()){
            case R.id.open_profile_button :
                registerListener(OverviewFragment.newInstance(getApp().getUserManager().getUserId()));
                dismissDelayed();
                break;
            case R.id.cancel_button:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new CompletenessAdapter(this);
        // The adapter starts in loading mode with clicks off. It is made here rather than in
        // onCreateView, so it outlives each view.
        adapter.setLoading(true);
        adapter.setClickable(false);

        // The view model is scoped to this dialog, so it is kept across configuration changes.
        viewModel = ViewModelProviders.of(this)
                .get(ProfileCompletenessViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_complete_profile, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        Button openProfileButton = view.findViewById(R.id.open_profile_button);
        openProfileButton.setOnClickListener(this);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setOnRetryListener(() -> viewModel.refresh());

        // contentView and loadingView must be assigned before observeViewModel, because its
        // observers write to them.
        contentView = view.findViewById(R.id.content_view_group);

        observeViewModel();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This dialog keeps the adapter past onDestroyView, so it is detached to stop it holding
        // the destroyed RecyclerView.
        recyclerView.setAdapter(null);
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Dialog dialog = super.createDialog(savedInstanceState);
        dialog.setTitle(R.string.job_title_complete_profile);
        TextView title = dialog.findViewById(R.id.title);
        // The title view is made multi-line so a long title wraps instead of being cut to one
        // line.
        title.setSingleLine(false);
        return dialog;
    }
}
