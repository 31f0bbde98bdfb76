/*
 * Shows a profile's projects section inside a parent overview fragment, switching between the
 * list, an empty-state prompt, a loading placeholder and an error view as the projects result
 * changes. The parent's ProfileOverviewViewModel supplies the user id, the own-profile flag and
 * the profile result, and each time that result turns Loading this fragment asks ProjectsViewModel
 * to load projects again. Views are bound in onCreateView before the observers registered in
 * onActivityCreated can touch them. After a success or an error the section is reported to the
 * parent as shown.
 */
package com.ralritec.app.ui.profile.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.isVisible
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.actions.open
import com.ralritec.app.ui.common.dialog.showAddProjectDialog
import com.ralritec.app.ui.profile.projects.ManageProjectsFragment
import com.ralritec.app.views.ErrorView
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.OverviewSection
import com.ralritec.core.models.profile.Project
import app.courses.core.extensions.exhaustive

class ProfileProjectsFragment : AppFragment() {

    // Parent viewmodel
    private val overviewViewModel by viewModels<ProfileOverviewViewModel>({ requireParentFragment() })

    /**
     * The factory reads overviewViewModel.userId when this viewmodel is first accessed, so
     * projects are always loaded for the user the parent holds.
     */
    private val projectsViewModel: ProjectsViewModel by viewModels(
        factoryProducer = { ProjectsViewModel.ProjectsViewModelFactory(overviewViewModel.userId) })

    private lateinit var manageButton: Button
    private lateinit var emptyListText: TextView
    private lateinit var emptyListButton: Button
    private lateinit var viewAllButton: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorView: ErrorView
    private lateinit var adapter: ProjectsAdapter
    private lateinit var content: View
    private lateinit var placeholder: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_profile_overview_projects, container, false)

        manageButton = view.findViewById(R.id.manage_button)
        emptyListText = view.findViewById(R.id.empty_list_text)
        emptyListButton = view.findViewById(R.id.empty_list_button)
        viewAllButton = view.findViewById(R.id.view_all_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        errorView = view.findViewById(R.id.error_view)

        adapter = ProjectsAdapter(clickListener = { openProject(it) })
        recyclerView.adapter = adapter

        emptyListText.setText(R.string.overview_no_project)
        emptyListButton.setText(R.string.overview_no_project_button)

        emptyListButton.setOnClickListener { showCreateProjectDialog() }

        manageButton.setOnClickListener { openManageProjects() }
        viewAllButton.setOnClickListener { openManageProjects() }
        // Retrying from the error view reloads only the projects, not the whole profile.
        errorView.setErrorAction { projectsViewModel.loadProjects() }

        content = view.findViewById(R.id.content)
        placeholder = view.findViewById(R.id.placeholder)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only the Loading state is acted on, so every profile reload also triggers a projects
        // reload, while Success or Error of the profile change nothing here.
        overviewViewModel.profileResult.observe(viewLifecycleOwner) {
            if (it == Result.Loading) {
                projectsViewModel.loadProjects()
            }
        }

        projectsViewModel.getProjects().observe(viewLifecycleOwner) {
            when (it) {
                is Result.Success -> {
                    content.visibility = View.VISIBLE
                    placeholder.visibility = View.GONE
                    errorView.visibility = View.GONE

                    // A Success result is taken to always carry data, and the !! throws if it is
                    // null.
                    val response = it.data!!
                    if (response.items.isNullOrEmpty()) {
                        // With no projects the whole section root is hidden on another user's
                        // profile and kept visible on one's own, where the create-project text and
                        // button show instead.
                        view?.let { root -> root.isVisible = overviewViewModel.isOwnProfile }
                        manageButton.visibility = View.GONE
                        viewAllButton.visibility = View.GONE
                        recyclerView.visibility = View.GONE
                        emptyListButton.visibility =
                            if (overviewViewModel.isOwnProfile) View.VISIBLE else View.GONE
                        emptyListText.visibility =
                            if (overviewViewModel.isOwnProfile) View.VISIBLE else View.GONE
                    } else {
                        manageButton.visibility =
                            if (overviewViewModel.isOwnProfile) View.VISIBLE else View.GONE
                        // View all appears only when the server reports more projects than were
                        // returned: totalCount 8 with 3 items shows it, totalCount 3 with 3 items
                        // hides it.
                        viewAllButton.visibility =
                            if (response.totalCount <= response.items.size) View.GONE else View.VISIBLE
                        recyclerView.visibility = View.VISIBLE
                        emptyListButton.visibility = View.GONE
                        emptyListText.visibility = View.GONE
                        adapter.submitList(response.items)
                    }

                    // Called after both Success and Error but never for Loading, so the parent
                    // learns the section has settled whatever the outcome.
                    overviewViewModel.markSectionShown(OverviewSection.PROJECTS)
                }
                is Result.Error -> {
                    content.visibility = View.GONE
                    placeholder.visibility = View.GONE
                    errorView.visibility = View.VISIBLE

                    // Each NetworkError kind picks its own message on the same error view.
                    when (it.error) {
                        is NetworkError.Undefined -> errorView.showUnknownError()
                        is NetworkError.Offline -> errorView.showNoConnection()
                    }.exhaustive

                    overviewViewModel.markSectionShown(OverviewSection.PROJECTS)
                }
                is Result.Loading -> {
                    content.visibility = View.GONE
                    placeholder.visibility = View.VISIBLE
                    errorView.visibility = View.GONE
                }
            }.exhaustive
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun showCreateProjectDialog() =
        showAddProjectDialog(appActivity, childFragmentManager)

    /**
     * Manage and View all both open the manage-projects page with the profile's user id under the
     * key extraUserId.
     */
    private fun openManageProjects() = navigateToPageWithBundle(
        ManageProjectsFragment::class.java,
        bundleOf("extraUserId" to overviewViewModel.userId)
    )

    private fun openProject(project: Project) = project.open(appActivity)

}
