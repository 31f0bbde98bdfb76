/*
 * Shows a one-row preview of a user's skills inside a parent profile fragment, with empty, loading
 * and error states. It shares the parent's ProfileOverviewViewModel and keeps its own
 * SkillsViewModel for that user's id. onCreateView binds the views and sizes the grid from the
 * screen width. onActivityCreated then starts observing: a profile reload triggers a skills
 * reload, and each skills result toggles the content, placeholder and error views and trims the
 * list to one row. onConfigurationChanged recomputes the column count and trims the current list
 * again.
 */
package com.ralritec.app.ui.profile.overview

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.actions.DisplayUtils
import com.ralritec.app.ui.profile.skills.ManageSkillsFragment
import com.ralritec.app.ui.profile.skills.SkillsAdapter
import com.ralritec.app.ui.profile.skills.ViewSkillsFragment
import com.ralritec.app.views.ErrorView
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.OverviewSection
import app.courses.core.extensions.exhaustive

class ProfileSkillsFragment : AppFragment() {

    /**
     * The owner is the parent fragment, so this instance is shared with it; requireParentFragment
     * throws if this fragment is not nested in another fragment.
     */
    private val overviewViewModel: ProfileOverviewViewModel by viewModels({
        this@ProfileSkillsFragment.requireParentFragment()
    })

    /**
     * The factory reads userId from the shared overview model, so that model is resolved first, on
     * the first access of skillsViewModel.
     */
    private val skillsViewModel: SkillsViewModel by viewModels {
        SkillsViewModel.SkillsViewModelFactory(overviewViewModel.userId)
    }

    /**
     * All lateinit views are assigned in onCreateView; touching them before then throws.
     */
    private lateinit var content: View
    private lateinit var placeholder: View
    private lateinit var errorView: ErrorView
    private lateinit var emptyListText: TextView
    private lateinit var emptyListButton: Button
    private lateinit var adapter: SkillsAdapter
    private lateinit var addButton: Button
    private lateinit var viewAllButton: Button
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile_overview_skills, container, false)
        addButton = view.findViewById(R.id.add_button)
        emptyListText = view.findViewById(R.id.empty_list_text)
        emptyListButton = view.findViewById(R.id.empty_list_button)
        viewAllButton = view.findViewById(R.id.view_all_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        errorView = view.findViewById(R.id.error_view)

        // The empty-state button, add button, view-all button and every item click all lead to the
        // same openSkillsScreen routing.
        emptyListButton.setOnClickListener { openSkillsScreen() }
        addButton.setOnClickListener { openSkillsScreen() }
        viewAllButton.setOnClickListener { openSkillsScreen() }

        // Retry from the error view simply reloads the skills list.
        errorView.setErrorAction { skillsViewModel.loadSkills() }

        adapter = SkillsAdapter(onItemClickListener = {
            openSkillsScreen()
        })

        recyclerView.adapter = adapter
        // The span count is fixed here from the current width and is only changed again in
        // onConfigurationChanged.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, getColumnCount())

        emptyListText.setText(R.string.skills_frg_nothing_to_show)
        emptyListButton.setText(R.string.skills_no_skills_action)

        content = view.findViewById(R.id.content)

        placeholder = view.findViewById(R.id.placeholder)

        return view
    }

    // Number of badge columns that fit into the screen width.
    private fun getColumnCount(): Int {
        // Example: 1080 px wide, badge 200 px, gap 20 px gives 1080 / (200 + 40) = 4.5, truncated
        // to 4 columns.
        val size = DisplayUtils.getScreenSize(requireContext())
        val difference = resources.getDimensionPixelSize(R.dimen.profile_badge_virtual_gap)
        val blockWidth = resources.getDimensionPixelSize(R.dimen.profile_badge_size)
        return (size.x / (blockWidth + difference * 2f)).toInt()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Whenever the parent profile goes back to Loading, skills are reloaded as well, so a
        // profile refresh also refreshes this section.
        overviewViewModel.profileResult.observe(viewLifecycleOwner, { result ->
            if (result == Result.Loading) {
                skillsViewModel.loadSkills()
            }
        })

        skillsViewModel.getSkills().observe(viewLifecycleOwner, { result ->
            when (result) {
                is Result.Success -> {
                    content.isVisible = true
                    placeholder.isGone = true
                    errorView.isGone = true
                    // With no skills, the whole section is hidden on another user's profile, and
                    // on one's own profile it shows the empty text and button.
                    if (result.data.isNullOrEmpty()) {
                        view?.let { it.isVisible = overviewViewModel.isOwnProfile }
                        addButton.isGone = true
                        viewAllButton.isGone = true
                        recyclerView.isGone = true
                        emptyListButton.isVisible = overviewViewModel.isOwnProfile
                        emptyListText.isVisible = overviewViewModel.isOwnProfile
                    } else {
                        // At most one row is shown. With 4 columns, 6 skills show the first 4 plus
                        // "view all"; with 3 skills, all 3 show and "view all" stays hidden.
                        val spanCount = (recyclerView.layoutManager as GridLayoutManager).spanCount
                        val list = result.data!!
                        val skills = if (list.size > spanCount) {
                            list.subList(0, spanCount)
                        } else {
                            list
                        }
                        adapter.setSkills(skills)
                        viewAllButton.isVisible = list.size > spanCount
                        addButton.isVisible = overviewViewModel.isOwnProfile
                        recyclerView.isVisible = true
                        emptyListButton.isGone = true
                        emptyListText.isGone = true
                    }
                    // The section is reported as shown after both success and error, but not while
                    // loading.
                    overviewViewModel.markSectionShown(OverviewSection.SKILLS)
                }

                is Result.Error -> {
                    content.isGone = true
                    placeholder.isGone = true
                    errorView.isVisible = true
                    // Used as an expression, so Kotlin requires every NetworkError subtype to be
                    // handled here.
                    when (result.error) {
                        is NetworkError.Undefined -> errorView.showUnknownError()
                        is NetworkError.Offline -> errorView.showNoConnection()
                    }.exhaustive
                    overviewViewModel.markSectionShown(OverviewSection.SKILLS)
                }

                is Result.Loading -> {
                    content.isGone = true
                    placeholder.isVisible = true
                    errorView.isGone = true
                }
            }.exhaustive
        })
    }

    private fun openSkillsScreen() {
        if (overviewViewModel.isOwnProfile) {
            navigateToPage(ManageSkillsFragment::class.java)
        } else {
            // If the profile has not loaded yet, the name is null and is passed as null in the
            // bundle.
            val profile = overviewViewModel.profile.value
            val name = profile?.name
            navigateToPageWithBundle(
                ViewSkillsFragment::class.java,
                bundleOf(
                    "profile_id" to overviewViewModel.userId,
                    "profile_name" to name
                )
            )
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Android calls this only when the activity handles the configuration change itself;
        // otherwise the view is rebuilt and onCreateView sizes the grid again.
        val spanCount = getColumnCount()
        (recyclerView.layoutManager as GridLayoutManager).spanCount = spanCount
        // Only a Success result is re-trimmed. Loading and error states, the add button and the
        // empty-state views are left as they are.
        val currentList = skillsViewModel.getSkills().value
        if (currentList is Result.Success) {
            // Null data counts as an empty list here, which empties the adapter and hides "view
            // all" without switching to the empty-state views.
            val list = currentList.data.orEmpty()
            viewAllButton.isVisible = list.size > spanCount
            val result = if (list.size > spanCount) {
                list.subList(0, spanCount)
            } else {
                list
            }
            adapter.setSkills(result)
        }
    }

    /**
     * Only the default teardown runs; the lateinit view fields keep their references after this.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
