/*
 * Hosts the profile completion wizard as a tabbed pager of bio, background and skills pages. It
 * asks ProfileWizardViewModel for completeness, and the first result becomes one page per
 * incomplete item, optionally narrowed to the page passed in the "page" argument. The status
 * observer shows the content only at status 0 and sets the loading view mode. Pages call
 * showNextPage() through ProfileWizardHost, which, like the skip button, either moves the pager on
 * or closes the wizard after the last page.
 */
package com.ralritec.app.ui.profile.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.ralritec.R;
import com.ralritec.app.ui.base.TabFragment;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.profile.ProfileCompletenessItem;
import com.ralritec.core.models.profile.ProfileWizardPage;

import java.util.ArrayList;
import java.util.List;

public class ProfileWizardFragment extends TabFragment implements View.OnClickListener, ProfileWizardHost {

    private ImageButton closeButton;
    private Button skipButton;

    private View contentGroup;

    private LoadingView loadingView;

    private ProfileWizardViewModel viewModel;

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public boolean allowsSkip() {
        return false;
    }

    /**
     * Pages are added in list order, and each is told through is_last_page whether it is the final
     * one. With nothing to show, the user goes on to the profile destination instead.
     */
    private void addPages(List<ProfileWizardPage> pageItems) {
        if (pageItems.isEmpty()) {
            navigateToDestinationDelayed(ProfileDestination.create());
            return;
        }

        for (int i = 0; i < pageItems.size(); i++) {

            boolean isLastPage = i == pageItems.size() - 1;

            switch (pageItems.get(i)) {

                case BIO:
                    Bundle bio = new Bundle();
                    bio.putBoolean("is_last_page", isLastPage);
                    getPagerAdapter().addPageAtWithArgs(-1, ProfileWizardBioFragment.class, bio);
                    break;

                case BACKGROUND:
                    Bundle background = new Bundle();
                    background.putBoolean("is_last_page", isLastPage);
                    getPagerAdapter().addPageAtWithArgs(-1, ProfileWizardBackgroundFragment.class, background);
                    break;

                case SKILLS:
                    Bundle skills = new Bundle();
                    skills.putBoolean("is_last_page", isLastPage);
                    getPagerAdapter().addPageAtWithArgs(-1, ProfileWizardSkillsFragment.class, skills);
                    break;
            }
        }

        bindTabs(getPagerAdapter());

        // A lone page keeps its tab hidden.
        if (pageItems.size() == 1) {
            getTabLayout().getTabAt(0).view.setVisibility(View.GONE);
        }
    }

    /**
     * When nextPosition equals getCount(), the wizard closes by clearing the back stack. Otherwise the
     * pager moves on one page.
     */
    private void goToNextPage() {
        int nextPosition = getTabLayout().getSelectedTabPosition() + 1;
        if (nextPosition == getPagerAdapter().getCount()) {
            clearBackStack();
        }
        else {
            viewPager.setCurrentItem(nextPosition);
        }
    }

    /**
     * Skip is hidden until the status is 0, while there is no tab layout, and when the next
     * position would equal getCount(). In that last case goToNextPage() would close the wizard.
     */
    private void updateSkipButton() {
        boolean contentReady = viewModel.getStatus().getValue() == 0;
        skipButton.setVisibility(!contentReady ||
                getTabLayout() == null ||
                getTabLayout().getSelectedTabPosition() + 1 == getPagerAdapter().getCount()
                ? View.GONE
                : View.VISIBLE);
    }

    @Override
    protected void onTabChanged(int position) {
        super.onTabChanged(position);
        // Skip visibility depends on the selected tab, so it is recomputed on every tab change.
        updateSkipButton();
    }

    private void observeViewModel() {
        viewModel = ViewModelProviders.of(this).get(ProfileWizardViewModel.class);
        viewModel.getCompleteness().observe(this, completeness -> {

            // Pages are built only while getCount() is 0. A later completeness value, for example after a
            // retry, does not add pages again.
            if (getPagerAdapter().getCount() == 0) {

                List<ProfileWizardPage> pageItems = new ArrayList<>();
                // Complete items, and names other than the three known ones, are dropped. For
                // example, incomplete bio and background with complete skills give [BIO,
                // BACKGROUND], in item order.
                for (ProfileCompletenessItem item : completeness.getItems()) {
                    if (!item.isComplete()) {
                        switch (item.getName()) {
                            case "bio":
                                pageItems.add(ProfileWizardPage.BIO);
                                break;
                            case "background":
                                pageItems.add(ProfileWizardPage.BACKGROUND);
                                break;
                            case "skills":
                                pageItems.add(ProfileWizardPage.SKILLS);
                                break;
                        }
                    }
                }

                List<ProfileWizardPage> targetPageItems = new ArrayList<>();
                // A requested page is kept only if it is still incomplete. Asking for SKILLS when
                // skills are complete yields an empty list, and addPages() then leaves for the
                // profile.
                if (viewModel.getPage() != null) {
                    for (ProfileWizardPage page : pageItems) {
                        if (page == viewModel.getPage()) targetPageItems.add(page);
                    }
                }
                else {
                    targetPageItems.addAll(pageItems);
                }
                addPages(targetPageItems);
            }
        });
        viewModel.getStatus().observe(this, status -> {

            contentGroup.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
            // Skip is hidden unless the status is 0, so it is refreshed with every status.
            updateSkipButton();

            // Statuses 3 and 14 share one mode, and any other status keeps the current mode.
            switch (status) {
                case 1:
                    loadingView.setMode(1);
                    break;
                case 3:
                case 14:
                    loadingView.setMode(2);
                    break;
                case 0:
                    loadingView.setMode(0);
                    break;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profle_wizard, container, false);

        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setDarkModeEnabled(true);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setOnRetryListener(() -> {
            viewModel.loadCompleteness();
        });

        contentGroup = view.findViewById(R.id.content_group);
        viewPager = view.findViewById(R.id.view_pager);
        // Keeps up to two pages on each side of the current one alive, so their input survives
        // swiping.
        viewPager.setOffscreenPageLimit(2);

        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        skipButton = view.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(this);

        observeViewModel();
        if (getArguments() != null) {
            ProfileWizardPage page = (ProfileWizardPage) getArguments().getSerializable("page");
            viewModel.setPage(page);
        }
        // This runs after setPage(), so the completeness observer already has the filter when the
        // result arrives.
        viewModel.loadCompleteness();

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_button:
                // Closing clears the back stack, the same exit that goToNextPage() takes after the
                // last page.
                clearBackStack();
                break;
            case R.id.skip_button:
                goToNextPage();
                break;
        }
    }

    @Override
    public void showNextPage() {
        goToNextPage();
    }
}
