/*
 * Shows a user's profile overview as one scrolling column of seven child fragments, one per
 * section, and switches between that column and an error view as the view model's profile load
 * changes. The arguments written by newLauncher (profile id, plus an optional starting section and
 * action) build the view model's factory. onCreateView caches the container views and adds each
 * child fragment once. onActivityCreated then observes the load result and the all-sections-loaded
 * flag. When every section has loaded, it scrolls to the requested section and runs the requested
 * action one time.
 */
package com.ralritec.app.ui.profile.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.dialog.showAddProjectDialog
import com.ralritec.app.ui.common.dialog.showBackgroundOptions
import com.ralritec.app.ui.common.navigation.Destination
import com.ralritec.app.ui.common.navigation.SimpleDestination
import com.ralritec.app.ui.common.widgets.FabController
import com.ralritec.app.views.ErrorView
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.OverviewAction
import com.ralritec.core.models.profile.OverviewSection
import app.courses.core.extensions.exhaustive

class OverviewFragment : AppFragment(), FabController.FabClient {

    /**
     * The factory runs when the view model is first created. The `!!` throws only when the
     * fragment has no arguments at all; a missing "profile_id" key makes getInt return 0. The
     * section and action stay null when newLauncher was given none.
     */
    private val viewModel by viewModels<ProfileOverviewViewModel> {
        val userId = arguments?.getInt("profile_id")!!

        val section: OverviewSection? = arguments?.getParcelable("initial_section")
        val action: OverviewAction? = arguments?.getParcelable("initial_action")

        ProfileOverviewViewModel.Factory(userId, section, action)
    }

    private lateinit var scrollView: NestedScrollView
    private lateinit var containerLayout: ViewGroup

    /**
     * Cached so that scrollToSection can map each OverviewSection to its container without looking
     * views up again.
     */
    private lateinit var aboutContainer: ViewGroup
    private lateinit var projectsContainer: ViewGroup
    private lateinit var backgroundContainer: ViewGroup
    private lateinit var badgesContainer: ViewGroup
    private lateinit var skillsContainer: ViewGroup
    private lateinit var activitiesContainer: ViewGroup
    private lateinit var challengesContainer: ViewGroup

    private lateinit var errorView: ErrorView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A generic title for now; a successful load replaces it with one formatted with the
        // profile's name.
        setTitleRes(R.string.page_title_profile_overview)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_overview, container, false)

        scrollView = rootView.findViewById(R.id.nested_scroll_view)
        containerLayout = rootView.findViewById(R.id.container_layout)

        aboutContainer = rootView.findViewById(R.id.about_container)
        projectsContainer = rootView.findViewById(R.id.projects_container)
        backgroundContainer = rootView.findViewById(R.id.background_container)
        badgesContainer = rootView.findViewById(R.id.badges_container)
        skillsContainer = rootView.findViewById(R.id.skills_container)
        activitiesContainer = rootView.findViewById(R.id.activities_container)
        challengesContainer = rootView.findViewById(R.id.challenges_container)

        errorView = rootView.findViewById(R.id.error_view)
        // Retrying only asks the view model to reload; the profileResult observer then switches
        // the views back.
        errorView.setErrorAction {
            viewModel.loadProfile()
        }

        val fm = childFragmentManager

        // Each check keeps a child fragment that the child fragment manager restored after
        // recreation from being added again, which would stack two copies in one container.
        if (fm.findFragmentById(R.id.about_container) == null) {
            fm.beginTransaction().apply {
                add(R.id.about_container, ProfileAboutFragment())
                commit()
            }
        }
        if (fm.findFragmentById(R.id.projects_container) == null) {
            fm.beginTransaction().apply {
                add(R.id.projects_container, ProfileProjectsFragment())
                commit()
            }
        }
        if (fm.findFragmentById(R.id.background_container) == null) {
            fm.beginTransaction().apply {
                add(R.id.background_container, ProfileBackgroundFragment())
                commit()
            }
        }
        if (fm.findFragmentById(R.id.badges_container) == null) {
            fm.beginTransaction().apply {
                add(R.id.badges_container, ProfileBadgesFragment())
                commit()
            }
        }
        if (fm.findFragmentById(R.id.skills_container) == null) {
            fm.beginTransaction().apply {
                add(R.id.skills_container, ProfileSkillsFragment())
                commit()
            }
        }
        if (fm.findFragmentById(R.id.activities_container) == null) {
            fm.beginTransaction().apply {
                add(R.id.activities_container, ProfileActivitiesFragment())
                commit()
            }
        }
        if (fm.findFragmentById(R.id.challenges_container) == null) {
            fm.beginTransaction().apply {
                add(R.id.challenges_container, ProfileChallengesFragment())
                commit()
            }
        }
        onStateChanged()

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every branch sets the error view and the scroll view to opposite visibilities, so
        // exactly one of them shows.
        viewModel.profileResult.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is Result.Loading -> {
                    onStateChanged()

                    errorView.visibility = View.GONE
                    scrollView.visibility = View.VISIBLE
                }
                is Result.Success -> {
                    // A Success is expected to carry data; a null here throws.
                    title = getString(R.string.page_title_profile_overview_format, result.data!!.name)

                    errorView.visibility = View.GONE
                    scrollView.visibility = View.VISIBLE

                    if (viewModel.isOwnProfile) {
                        onDismiss()
                    } else {
                        onStateChanged()
                    }
                }
                is Result.Error -> {
                    onStateChanged()

                    errorView.visibility = View.VISIBLE
                    scrollView.visibility = View.GONE

                    // Calling exhaustive makes this when an expression, so a NetworkError subtype
                    // without a branch fails to compile.
                    when (result.error) {
                        is NetworkError.Undefined -> {
                            errorView.showUnknownError()
                        }
                        is NetworkError.Offline -> {
                            errorView.showNoConnection()
                        }
                    }.exhaustive
                }
            }.exhaustive
        })

        // The refreshed flag lives in the view model, so the scroll and the action run once for
        // it, not again each time the view is recreated. The delays are counted from when all
        // sections report loaded: the scroll starts after 200 ms and the action after 500 ms, so a
        // popup opens after the scroll has begun.
        viewModel.allSectionsLoaded.observe(viewLifecycleOwner, Observer { loaded ->
            if(loaded && !viewModel.refreshed) {
                viewModel.section?.let { section ->
                    scrollView.postDelayed({
                        scrollToSection(section)
                    }, 200L)
                }
                viewModel.action?.let { action ->
                    scrollView.postDelayed({
                        performAction(action)
                    }, 500L)
                }

                viewModel.refreshed = true
            }
        })

        // Make sure we always have enough margin at the
        // bottom of the screen when we're in own profile
        if (viewModel.isOwnProfile) {
            // Extra bottom padding is added only on the user's own profile; other profiles keep
            // the layout's padding.
            val inset = resources.getDimensionPixelSize(R.dimen.list_bottom_offset)
            containerLayout.setPadding(containerLayout.paddingLeft, containerLayout.paddingTop, containerLayout.paddingRight, inset)
        }
    }

    /**
     * Clicking the FAB opens the same background options as the SHOW_BACKGROUND_POPUP action.
     */
    override fun onFabClick() {
        showBackgroundPopup()
    }

    override fun getIconRes(): Int = R.drawable.ic_add_white

    /**
     * Reached only through performAction, for SHOW_PROJECTS_POPUP.
     */
    private fun showProjectsPopup() {
        getMainActivity()?.let { showAddProjectDialog(it, childFragmentManager) }
    }

    private fun showBackgroundPopup() {
        val mainApp = getMainActivity()
        // Nothing is shown when getMainActivity returns null.
        mainApp?.let { showBackgroundOptions(it, childFragmentManager) }
    }

    private fun performAction(action: OverviewAction) {
        when (action) {
            OverviewAction.SHOW_PROJECTS_POPUP -> showProjectsPopup()
            OverviewAction.SHOW_BACKGROUND_POPUP -> showBackgroundPopup()
        }.exhaustive
    }

    private fun scrollToSection(section: OverviewSection) {
        // Because this when is an expression over an enum, adding an OverviewSection value without
        // a container here is a compile error.
        val containerView = when (section) {
            OverviewSection.ABOUT -> aboutContainer
            OverviewSection.PROJECTS -> projectsContainer
            OverviewSection.BACKGROUND -> backgroundContainer
            OverviewSection.BADGES -> badgesContainer
            OverviewSection.SKILLS -> skillsContainer
            OverviewSection.ACTIVITIES -> activitiesContainer
            OverviewSection.CHALLENGES -> challengesContainer
        }

        scrollToView(containerView)
    }

    private fun scrollToView(view: View) {
        // view.top is relative to the view's parent, so adding the grandparent's top gives the
        // offset inside the scroll content; for example, a container at 40 inside a card at 600
        // scrolls to 640. This relies on each container sitting exactly two levels below the
        // scrolled content, and the cast throws if the grandparent is not a View.
        val targetPosition = view.top + (view.parent.parent as View).top
        scrollView.smoothScrollTo(0, targetPosition)
    }

    companion object {
        /**
         * Keys are written only for non-null values, so the viewModel factory reads null for a
         * section or action that was left out. The key strings must match the ones read there.
         */
        fun newLauncher(userId: Int, section: OverviewSection? = null, action: OverviewAction? = null): Destination {
            val args = Bundle().apply {
                putInt("profile_id", userId)

                if (section != null) {
                    putParcelable("initial_section", section)
                }
                if (action != null) {
                    putParcelable("initial_action", action)
                }
            }
            return SimpleDestination.of(OverviewFragment::class.java)
                .withArgs(args)
        }

        @JvmStatic
        fun newInstance(userId: Int): Destination {
            return newLauncher(userId)
        }

        @JvmStatic
        fun newInstanceWithSection(userId: Int, section: OverviewSection): Destination {
            return newLauncher(userId, section)
        }

        @JvmStatic
        fun newInstanceWithSectionAndAction(userId: Int, section: OverviewSection, action: OverviewAction): Destination {
            return newLauncher(userId, section, action)
        }
    }
}
