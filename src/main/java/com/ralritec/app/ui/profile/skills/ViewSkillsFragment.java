/*
 * Read-only list of one profile's skills. The title uses profile_name from the arguments when it
 * is present. The SkillsViewModel is given profile_id and the skills_limit page size before start.
 * Its skill list goes straight to the SkillsAdapter, and its page state switches the LoadingView
 * and an empty-list text.
 */
package com.ralritec.app.ui.profile.skills;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.views.loading.LoadingView;

public class ViewSkillsFragment extends AppFragment {

    private SkillsViewModel viewModel;
    private SkillsAdapter adapter;

    private RecyclerView recyclerView;
    private LoadingView loadingView;
    private TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle();
    }

    private void setTitle() {
        // Without arguments, or without a name in them, the generic skills title is used.
        final String profileName = getArguments() == null ? null : getArguments().getString("profile_name");
        if (profileName != null) {
            setTitle(getString(R.string.page_title_profile_skills_format, profileName));
        } else {
            setTitleRes(R.string.skills);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_skills, container, false);
        emptyText = view.findViewById(R.id.nothing_to_show_text_view);
        recyclerView = view.findViewById(R.id.skills_recycler_view);
        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setOnRetryListener(() -> viewModel.refresh());

        setupAdapter();
        observeViewModel();
        return view;
    }

    private void setupAdapter() {
        adapter = new SkillsAdapter(false, null, null);
        recyclerView.setAdapter(adapter);
        // Nested scrolling is turned off both through ViewCompat and directly on the list, so the
        // list doesn't scroll on its own inside a scrolling parent.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        recyclerView.setNestedScrollingEnabled(false);
    }

    private void observeViewModel() {
        viewModel = ViewModelProviders.of(this).get(SkillsViewModel.class);
        // Unlike setTitle, this reads the arguments without a null check, so the fragment needs an
        // arguments bundle; a missing profile_id reads as 0.
        viewModel.setUserId(getArguments().getInt("profile_id"));
        viewModel.setPageSize(getResources().getInteger(R.integer.skills_limit));
        viewModel.start();

        viewModel.getSkills().observe(getViewLifecycleOwner(), skillList -> {
            adapter.setSkills(skillList);
        });

        viewModel.getCurrentPage().observe(getViewLifecycleOwner(), state -> {
            // The empty text is hidden on every state change and shown again only in the default
            // branch.
            emptyText.setVisibility(View.GONE);
            switch (state) {
                case 1:
                    loadingView.setMode(1);
                    break;
                case 3:
                case 14:
                    loadingView.setMode(2);
                    break;
                default:
                    // Any state other than 1, 3 and 14 ends loading; the empty text appears only
                    // when the view model has no skills.
                    if (!viewModel.hasSkills()) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                    loadingView.setMode(0);
                    break;
            }
        });
    }
}
