/*
 * Screen for arranging the current user's skills. A chip-style RecyclerView shows the user's own
 * skills and suggested skills in one ManageSkillsAdapter, with drag support through an
 * ItemTouchHelper. A SuggestedSkillsViewModel loads both lists for the signed-in user, and its
 * page state drives the LoadingView. Changes made in the adapter come back through the
 * SkillsListener callbacks and are pushed into the view model. The search action opens
 * SearchSkillsFragment for a result, and the skill it returns is toggled in the adapter; on back,
 * the lists are handed to the view model and synced.
 */
package com.ralritec.app.ui.profile.skills;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.SpacingItemDecoration;
import com.beloo.widget.chipslayoutmanager.gravity.CustomGravityResolver;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.Skill;

public class ManageSkillsFragment extends AppFragment implements ManageSkillsAdapter.SkillsListener, SuggestedSkillsViewModel.AddSkillCallback {

    private RecyclerView recyclerView;
    private ManageSkillsAdapter adapter;
    private LoadingView loadingView;

    private SuggestedSkillsViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.manage_skills_page_title);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_skills, container, false);
        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        // Retry only refreshes the view model; the page-state observer then updates the loading
        // view.
        loadingView.setOnRetryListener(() -> viewModel.refresh());

        // The adapter must exist before observeViewModel runs, because the observers write into
        // it.
        setupRecyclerView(view);
        observeViewModel();
        return view;
    }

    private void setupRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.manage_skills_recycler_view);
        recyclerView.setLayoutManager(createLayoutManager());

        adapter = new ManageSkillsAdapter(this, getResources().getString(R.string.manage_skills_my_skills), getResources().getString(R.string.manage_skills_suggested_skills), recyclerView);
        // The adapter's counter limit and the view model's page size both read the same
        // skills_limit integer.
        adapter.setCounterLimit(getResources().getInteger(R.integer.skills_limit));
        recyclerView.setAdapter(adapter);
        // Every item gets the same left offset on top of the spacing that SpacingItemDecoration
        // adds below.
        recyclerView.addItemDecoration(new LeftSpacingDecoration(getResources()
                .getDimensionPixelSize(R.dimen.goals_chart_x_axis_label_highlight_radius)));
        recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().
                getDimensionPixelSize(R.dimen.recycler_view_horizontal_spacing_margin_zero), getResources()
                .getDimensionPixelSize(R.dimen.goals_chart_x_axis_label_highlight_radius)));

        // The same helper is attached to the list and also given to the adapter.
        SkillItemTouchCallback itemTouchCallback = new SkillItemTouchCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);

        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.setItemTouchHelper(itemTouchHelper);
    }

    private void observeViewModel() {
        viewModel = ViewModelProviders.of(this).get(SuggestedSkillsViewModel.class);
        viewModel.setUserId(App.getInstance().getUserManager().getUserId());
        viewModel.setPageSize(getResources().getInteger(R.integer.skills_limit));
        // User id and page size are set before start, so the first load already uses them.
        viewModel.start();

        viewModel.getSkills().observe(getViewLifecycleOwner(), skillList -> {
            // Null or empty lists are ignored, so an empty result leaves whatever the adapter
            // already shows.
            if (skillList != null && !skillList.isEmpty()) {
                adapter.setMineSkills(skillList);
            }
        });

        viewModel.getSuggestions().observe(getViewLifecycleOwner(), skillList -> {
            if (skillList != null && !skillList.isEmpty()) {
                adapter.setOtherSkills(skillList);
            }
        });

        viewModel.getCurrentPage().observe(getViewLifecycleOwner(), state -> {
            switch (state) {
                // State 0 sets loading mode 0 and makes the list visible, state 1 sets mode 1, and
                // every other state sets mode 2. Only state 0 changes the list's visibility.
                case 0:
                    loadingView.setMode(0);
                    recyclerView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    loadingView.setMode(1);
                    break;
                default:
                    loadingView.setMode(2);
                    break;
            }
        });
    }

    private ChipsLayoutManager createLayoutManager() {
        // Chips are centered within each row.
        return ChipsLayoutManager.newBuilder(getContext())
                .setGravityResolver(new CustomGravityResolver(Gravity.CENTER))
                .setOrientation(1)
                .setRowStrategy(1)
                .build();
    }

    @Override
    public void onRollback(int from, int to) {
        // Undoes a move inside the adapter only; nothing is sent to the view model here.
        adapter.moveSkill(from, to);
    }

    @Override
    public void onMineChanged() {
        // Both lists are read back from the adapter, so after each change the view model holds the
        // adapter's current split.
        viewModel.setSkills(adapter.getMineSkills(), adapter.getOtherSkills());
    }

    @Override
    public void onMineSkillAdded(int skillId, int from, int to) {
        // The add is handed to the view model with this fragment as its AddSkillCallback. Then
        // both current lists are copied to the view model with true as the last argument.
        viewModel.addSkill(skillId, from, to, this);
        viewModel.updateSkillLists(adapter.getMineSkills(), adapter.getOtherSkills(), true);
    }

    @Override
    public boolean onBackPressed() {
        // Outside state 0 nothing is saved. Both paths return false, which leaves the back press
        // to the caller.
        if (viewModel.getCurrentPage().getValue() != 0) {
            return false;
        }
        viewModel.updateSkillLists(adapter.getMineSkills(), adapter.getOtherSkills(), true);
        viewModel.syncAllSkills(true);
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() != R.id.action_search) {
            return super.onOptionsItemSelected(item);
        }

        if (viewModel.getCurrentPage().getValue() != 0) {
            return super.onOptionsItemSelected(item);
        }

        // Request code 256 must match the check in onActivityResult, or the chosen skill is never
        // read.
        navigateForResult(SearchSkillsFragment.class, 256);
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 256) {
            if (resultCode == Activity.RESULT_OK) {
                // The key must match the one SearchSkillsFragment.onSkillSelected writes; missing
                // extras or a missing key leave the adapter unchanged.
                if (data.getExtras() != null && data.getExtras().containsKey("search_request_result")) {
                    final Skill result = data.getExtras().getParcelable("search_request_result");
                    // new Handler() binds to the current thread's looper, so the toggle runs in a
                    // later message rather than during result delivery.
                    new Handler().post(() -> adapter.toggleSkill(result));
                }
            }
        }
    }

    @Override
    public boolean isEditable() {
        // Without a network, editing is refused and a short Snackbar is shown over the root view.
        if (!getApp().getWebService().isNetworkAvailable()) {
            Snackbar.make(getRootView(), R.string.error_unknown_message, Snackbar.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Sets the same left inset for every item and leaves the other sides untouched.
     */
    class LeftSpacingDecoration extends RecyclerView.ItemDecoration {
        private int offset;

        LeftSpacingDecoration(int offset) {
            this.offset = offset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = offset;
        }
    }
}
