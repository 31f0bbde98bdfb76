/*
 * Shows one profile's work experience list. It observes the view model's experiences LiveData and
 * turns each Result into the base fragment's content, error or loading state, then feeds the list
 * to a WorkExperienceAdapter. Adding and editing both open AddWorkExperienceFragment for a result,
 * and editing also passes the chosen item. Edit callbacks are set only when the profile belongs to
 * the signed-in user. The observer uses the lateinit adapter, so createAdapter must have run
 * before the first result arrives.
 */
package com.ralritec.app.ui.profile.background.work

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.ralritec.R
import com.ralritec.app.ui.profile.background.ExperienceListFragment
import com.ralritec.app.ui.profile.overview.OverviewMode
import com.ralritec.app.ui.profile.overview.WorkExperienceAdapter
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.WorkExperience

class WorkExperienceListFragment : ExperienceListFragment() {

    /**
     * The factory passes profileId to the view model, whose init starts loading that profile's
     * list as soon as it is created.
     */
    private val viewModel by viewModels<WorkExperienceListViewModel> {
        WorkExperienceListViewModel.WorkExperienceListViewModelFactory(profileId)
    }

    private lateinit var adapter: WorkExperienceAdapter

    private fun observeWorkExperiences() {
        viewModel.experiences.observe(viewLifecycleOwner) { result ->
            noItemsLayout.visibility = View.GONE
            when (result) {
                is Result.Success -> {
                    // The comparison is true for both null and empty data: null != false is true
                    // and an empty list gives true != false, so only a non-empty list passes
                    // false.
                    showContent(result.data?.isEmpty() != false)
                    // Reset the list before submitting the new data
                    adapter.submitList(null)
                    adapter.submitList(result.data)
                }
                is Result.Error -> showError()
                is Result.Loading -> showLoading()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeWorkExperiences()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleRes = R.string.work_experience
    }

    override fun createAdapter(): WorkExperienceAdapter {
        // Only the owner gets MODE_FULL_EDIT with both adapter callbacks set to onEdit; anyone
        // else gets MODE_FULL and null callbacks.
        val isMyProfile = profileId == app.userManager.userId
        adapter = WorkExperienceAdapter(
            if (isMyProfile) OverviewMode.MODE_FULL_EDIT else OverviewMode.MODE_FULL,
            if (isMyProfile) this::onEdit else null,
            if (isMyProfile) this::onEdit else null
        )

        return adapter
    }

    override fun loadData(userId: Int) {
        viewModel.loadExperiences(userId)
    }

    override fun reload() {
        viewModel.refreshExperiences()
    }

    private fun onEdit(experience: WorkExperience) {
        // Uses the same request code as onFabClick and passes the item under the "work_experience"
        // key.
        navigateForResultWithBundle(AddWorkExperienceFragment::class.java, bundleOf("work_experience" to experience), 606)
    }

    override fun onFabClick() {
        navigateForResult(AddWorkExperienceFragment::class.java, 606)
    }

    override fun getEmptyButtonText(): Int {
        return R.string.overview_no_work_experience_button
    }
}
