/*
 * Shows a profile's education entries and lets the user edit them only on their own profile.
 * createAdapter picks full-edit or read-only mode by comparing profileId with the logged-in user
 * id. Edit and add both open AddEducationFragment with request code 606; edit also passes the
 * entry under "education". Loading goes through EducationListViewModel, and observeEducations maps
 * each Result to the loading, error or content state of the base screen.
 */
package com.ralritec.app.ui.profile.background.education

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.ralritec.R
import com.ralritec.app.ui.profile.background.ExperienceListFragment
import com.ralritec.app.ui.profile.overview.EducationAdapter
import com.ralritec.app.ui.profile.overview.OverviewMode
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Education

class EducationListFragment : ExperienceListFragment() {

    private val viewModel: EducationListViewModel by viewModels {
        EducationListViewModel.Factory(profileId)
    }
    private lateinit var adapter: EducationAdapter

    override fun createAdapter(): EducationAdapter {
        // True only when the shown profile belongs to the logged-in user; this decides both the
        // mode and the callbacks.
        val isOwnProfile = profileId == app.userManager.userId
        val mode = if (isOwnProfile)
            OverviewMode.MODE_FULL_EDIT
        else
            OverviewMode.MODE_FULL

        // The same onEdit is passed for both callbacks. Passing null for other users' profiles
        // leaves the adapter with no edit action.
        adapter = EducationAdapter(
            mode,
            if (isOwnProfile) this::onEdit else null,
            if (isOwnProfile) this::onEdit else null
        )
        return adapter
    }

    private fun onEdit(education: Education) {
        // The entry goes under the "education" key, and 606 is the same request code that
        // onFabClick uses for adding.
        navigateForResultWithBundle(
            AddEducationFragment::class.java,
            bundleOf("education" to education),
            606
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleRes(R.string.education)
    }

    override fun getEmptyButtonText(): Int {
        return R.string.overview_no_education_button
    }

    override fun onFabClick() {
        navigateForResult(AddEducationFragment::class.java, 606)
    }

    /**
     * Both calls go to the view model, but reload uses the id given to its factory, while loadData
     * uses the id passed in.
     */
    override fun loadData(userId: Int) { viewModel.loadEducations(userId) }
    override fun reload() { viewModel.reloadEducations() }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeEducations()
    }

    private fun observeEducations() {
        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed, not
        // the fragment.
        viewModel.educations.observe(viewLifecycleOwner) { result ->
            noItemsLayout.visibility = View.GONE
            when (result) {
                is Result.Success -> {
                    // Passes true when data is null or empty, which lets the base class show its
                    // empty state.
                    showContent(result.data.isNullOrEmpty())
                    // clear the list before submitting the new one
                    adapter.submitList(null)
                    adapter.submitList(result.data)
                }
                is Result.Error -> {
                    showError()
                }
                is Result.Loading -> {
                    showLoading()
                }
            }
        }
    }
}
