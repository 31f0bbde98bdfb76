/*
 * Shows the background part of a profile overview, with its work experience, education and
 * certificate lists. It takes its view model from the parent fragment, so it reads the overview
 * result that the parent loads. onCreateView inflates the layout, binds every view into lateinit
 * fields, attaches one adapter per list and wires the click handlers. onActivityCreated runs after
 * that and observes cachedOverviewResult. Each result makes exactly one of the content, the
 * placeholder or the error view visible. On success the three adapters get their items and
 * updateSectionVisibility sets each section's buttons and empty state.
 */
package com.ralritec.app.ui.profile.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.observe
import androidx.recyclerview.widget.RecyclerView
import com.ralritec.app.theme.ColorUtils
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.actions.open
import com.ralritec.app.ui.common.dialog.showBackgroundOptions
import com.ralritec.app.ui.profile.background.ExperienceListFragment
import com.ralritec.app.ui.profile.background.certificate.AddCertificateFragment
import com.ralritec.app.ui.profile.background.certificate.CertificateListFragment
import com.ralritec.app.ui.profile.background.education.AddEducationFragment
import com.ralritec.app.ui.profile.background.education.EducationListFragment
import com.ralritec.app.ui.profile.background.work.AddWorkExperienceFragment
import com.ralritec.app.ui.profile.background.work.WorkExperienceListFragment
import com.ralritec.app.views.ErrorView
import app.courses.core.extensions.exhaustive
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Certificate
import com.ralritec.core.models.profile.OverviewSection
import com.ralritec.core.web.profile.ListResponse

class ProfileBackgroundFragment : AppFragment() {
    // Shares the view model of the parent overview fragment.
    private val viewModel by createViewModelLazy(
        ProfileOverviewViewModel::class,
        { requireParentFragment().viewModelStore }
    )

    /**
     * These two are toggled as a pair. backgroundView shows when any of the three lists has a
     * total above zero, and emptyBackgroundView shows otherwise.
     */
    private lateinit var backgroundView: View
    private lateinit var emptyBackgroundView: View

    /**
     * Together with errorView, these switch per result state, and exactly one of the three is
     * visible at a time.
     */
    private lateinit var content: View
    private lateinit var placeholder: View

    private lateinit var errorView: ErrorView

    /**
     * Shown inside emptyBackgroundView and opens the add-background dialog.
     */
    private lateinit var emptyButton: Button
    /**
     * Each section has a container, a manage button, a show-more button, a list and an empty view.
     * updateSectionVisibility receives these five views together.
     */
    private lateinit var workExperienceRecyclerView: RecyclerView
    private lateinit var workExperienceAdapter: WorkExperienceAdapter
    private lateinit var workExperienceEmptyView: View
    private lateinit var workExperiencesContainer: View
    private lateinit var workExperienceManageButton: Button
    private lateinit var workExperienceShowMoreButton: Button

    private lateinit var educationRecyclerView: RecyclerView
    private lateinit var educationAdapter: EducationAdapter
    private lateinit var educationEmptyView: View
    private lateinit var educationContainer: View
    private lateinit var educationManageButton: Button
    private lateinit var educationShowMoreButton: Button

    private lateinit var certificationRecycleView: RecyclerView
    private lateinit var certificationAdapter: CertificateAdapter
    private lateinit var certificationEmptyView: View
    private lateinit var certificationContainer: View
    private lateinit var certificationManageButton: Button
    private lateinit var certificationShowMoreButton: Button

    private fun showAddBackgroundDialog() {
        // Uses childFragmentManager, so the dialog belongs to this fragment rather than to the
        // activity.
        showBackgroundOptions(appActivity, childFragmentManager)
    }

    private fun openAddCertificate() {
        navigateToPage(AddCertificateFragment::class.java)
    }

    private fun openAddEducation() {
        navigateToPage(AddEducationFragment::class.java)
    }

    private fun openAddWorkExperience() {
        navigateToPage(AddWorkExperienceFragment::class.java)
    }

    private fun openCertificateList() {
        openListFragment(CertificateListFragment::class.java)
    }

    private fun openEducationList() {
        openListFragment(EducationListFragment::class.java)
    }

    private fun openWorkExperienceList() {
        openListFragment(WorkExperienceListFragment::class.java)
    }

    /**
     * Passes the viewed profile's userId under "profile_id", so the list screen can open someone
     * else's profile as well as the user's own.
     */
    private fun <T : ExperienceListFragment> openListFragment(cls: Class<T>) {
        navigateToPageWithBundle(
            cls,
            bundleOf("profile_id" to viewModel.userId)
        )
    }

    /**
     * Called only for certificates whose url is neither null nor blank.
     */
    private fun openCertificate(certificate: Certificate) {
        certificate.open(appActivity)
    }

    /**
     * Example: own profile, totalCount 5, 3 items gives container, manage, show-more and list
     * visible and the empty view hidden. Another user's profile with totalCount 0 hides the
     * container entirely. Own profile with totalCount 0 keeps the container but hides manage and
     * shows the empty view.
     */
    private fun updateSectionVisibility(
        response: ListResponse<*>,
        container: View,
        manageButton: Button,
        showMoreButton: Button,
        recyclerView: RecyclerView,
        emptyView: View,
    ) {
        container.isVisible = viewModel.isOwnProfile || response.totalCount > 0
        manageButton.isVisible = viewModel.isOwnProfile && response.totalCount > 0
        // True when more entries exist than were returned. For example, a totalCount of 7 with 3
        // items shows the button, and 3 with 3 hides it.
        showMoreButton.isVisible = response.totalCount > response.items.size
        recyclerView.isVisible = response.items.isNotEmpty()
        emptyView.isVisible = response.items.isEmpty()
    }

    /**
     * Observes with viewLifecycleOwner, so updates stop when the view is destroyed. The lateinit
     * views read here were bound in onCreateView, which has already run by this point.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.cachedOverviewResult.observe(viewLifecycleOwner) { result ->
            when (result) {
                is Result.Error -> {
                    content.isVisible = false
                    placeholder.isVisible = false
                    errorView.isVisible = true

                    // Used as an expression with exhaustive, so adding a NetworkError subtype
                    // fails to compile until it is handled here.
                    when (result.error) {
                        is NetworkError.Undefined -> errorView.showUnknownError()
                        is NetworkError.Offline -> errorView.showNoConnection()
                    }.exhaustive

                    // The section is marked shown on error as well as on success, but not while
                    // loading.
                    viewModel.markSectionShown(OverviewSection.BACKGROUND)
                }
                is Result.Loading -> {
                    content.isVisible = false
                    placeholder.isVisible = true
                    errorView.isVisible = false
                }
                is Result.Success -> {
                    content.isVisible = true
                    placeholder.isVisible = false
                    errorView.isVisible = false

                    // Throws if a Success result carries null data.
                    val response = result.data!!

                    // The whole background area counts as filled if any one of the three totals is
                    // above zero, even if the other two are empty.
                    val isSectionVisible =
                        response.certificates.totalCount > 0 || response.education.totalCount > 0 || response.experience.totalCount > 0

                    backgroundView.isVisible = isSectionVisible
                    emptyBackgroundView.isVisible = !isSectionVisible
                    if (isSectionVisible) {
                        // The adapters and per-section visibility are updated only in this branch.
                        // When every total is zero, the lists keep whatever they held before.
                        workExperienceAdapter.submitList(response.experience.items)
                        educationAdapter.submitList(response.education.items)
                        certificationAdapter.submitList(response.certificates.items)

                        updateSectionVisibility(
                            response.education,
                            educationContainer,
                            educationManageButton,
                            educationShowMoreButton,
                            educationRecyclerView,
                            educationEmptyView
                        )

                        updateSectionVisibility(
                            response.certificates,
                            certificationContainer,
                            certificationManageButton,
                            certificationShowMoreButton,
                            certificationRecycleView,
                            certificationEmptyView
                        )

                        updateSectionVisibility(
                            response.experience,
                            workExperiencesContainer,
                            workExperienceManageButton,
                            workExperienceShowMoreButton,
                            workExperienceRecyclerView,
                            workExperienceEmptyView
                        )
                    } else view?.let {
                        // With nothing to show, the fragment's root view is hidden for other
                        // users' profiles. On the user's own profile it stays visible, with
                        // emptyBackgroundView offering the add button.
                        it.isVisible = viewModel.isOwnProfile
                    }

                    viewModel.markSectionShown(OverviewSection.BACKGROUND)
                }
            }.exhaustive
        }
    }

    /**
     * Binds views only. Data arrives later through the observer set up in onActivityCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            com.ralritec.R.layout.fragment_profile_overview_background,
            container,
            false
        )

        emptyBackgroundView =
            view.findViewById(com.ralritec.R.id.empty_background_view)
        backgroundView = view.findViewById(com.ralritec.R.id.background_view)
        emptyButton = view.findViewById(com.ralritec.R.id.background_empty_list_button)

        errorView = view.findViewById(com.ralritec.R.id.error_view)

        emptyButton.setOnClickListener {
            showAddBackgroundDialog()
        }

        errorView.setErrorAction {
            // Retries by asking the shared view model to load the overview again. The resulting
            // states reach this fragment through the same observer.
            viewModel.loadOverview(false, true)
        }

        workExperiencesContainer = view.findViewById(com.ralritec.R.id.exp_layout)
        workExperienceManageButton =
            view.findViewById(com.ralritec.R.id.experience_add_button)
        workExperienceShowMoreButton =
            view.findViewById(com.ralritec.R.id.experience_view_all_button)
        workExperienceRecyclerView =
            view.findViewById(com.ralritec.R.id.experience_recycler_view)
        workExperienceEmptyView =
            view.findViewById(com.ralritec.R.id.empty_experience_view)
        // Tapping any single work entry opens the full work experience list, not that entry.
        workExperienceAdapter = WorkExperienceAdapter(onItemClick = {
            openWorkExperienceList()
        })

        workExperienceRecyclerView.adapter = workExperienceAdapter

        educationContainer = view.findViewById(com.ralritec.R.id.edu_layout)
        educationManageButton = view.findViewById(com.ralritec.R.id.education_add_button)
        educationShowMoreButton = view.findViewById(com.ralritec.R.id.education_view_all_button)
        educationRecyclerView = view.findViewById(com.ralritec.R.id.education_recycler_view)
        educationEmptyView = view.findViewById(com.ralritec.R.id.empty_education_view)
        educationAdapter = EducationAdapter(onClickListener = {
            openEducationList()
        })

        educationRecyclerView.adapter = educationAdapter

        certificationContainer = view.findViewById(com.ralritec.R.id.cert_layout)
        certificationManageButton =
            view.findViewById(com.ralritec.R.id.certificate_add_button)
        certificationShowMoreButton =
            view.findViewById(com.ralritec.R.id.certificate_view_all_button)
        certificationRecycleView =
            view.findViewById(com.ralritec.R.id.certificate_recycler_view)
        certificationEmptyView =
            view.findViewById(com.ralritec.R.id.empty_certificate_view)
        // A certificate with a null or blank url opens the certificate list. Otherwise the
        // certificate itself is opened through Certificate.open.
        certificationAdapter = CertificateAdapter(onClickListener = {
            if (it.url.isNullOrBlank()) {
                openCertificateList()
            } else {
                openCertificate(it)
            }
        })

        certificationRecycleView.adapter = certificationAdapter

        // In each section, the manage and show-more buttons both open that section's list, while
        // the empty view opens the matching add screen.
        workExperienceManageButton.setOnClickListener {
            openWorkExperienceList()
        }

        workExperienceShowMoreButton.setOnClickListener {
            openWorkExperienceList()
        }

        workExperienceEmptyView.setOnClickListener {
            openAddWorkExperience()
        }


        educationManageButton.setOnClickListener {
            openEducationList()
        }

        educationShowMoreButton.setOnClickListener {
            openEducationList()
        }

        educationEmptyView.setOnClickListener {
            openAddEducation()
        }


        certificationManageButton.setOnClickListener {
            openCertificateList()
        }

        certificationShowMoreButton.setOnClickListener {
            openCertificateList()
        }

        certificationEmptyView.setOnClickListener {
            openAddCertificate()
        }

        // Section header icons get the primary colored text tint. The empty-state icons further
        // down use the secondary text color.
        ColorUtils.tintImageView(
            view.findViewById(com.ralritec.R.id.exp_icon),
            com.ralritec.R.attr.textColorPrimaryColoredDark
        )

        ColorUtils.tintImageView(
            view.findViewById(com.ralritec.R.id.edu_icon),
            com.ralritec.R.attr.textColorPrimaryColoredDark
        )

        ColorUtils.tintImageView(
            view.findViewById(com.ralritec.R.id.cert_icon),
            com.ralritec.R.attr.textColorPrimaryColoredDark
        )

        ColorUtils.tintImageView(
            view.findViewById(com.ralritec.R.id.exp_empty_icon),
            com.ralritec.R.attr.textColorSecondary
        )

        ColorUtils.tintImageView(
            view.findViewById(com.ralritec.R.id.edu_empty_icon),
            com.ralritec.R.attr.textColorSecondary
        )

        ColorUtils.tintImageView(
            view.findViewById(com.ralritec.R.id.cert_empty_icon),
            com.ralritec.R.attr.textColorSecondary
        )

        // Bound last, which is safe because nothing reads them until the observer first fires
        // after onCreateView returns.
        content = view.findViewById(com.ralritec.R.id.content)
        placeholder = view.findViewById(com.ralritec.R.id.placeholder)
        return view
    }
}
