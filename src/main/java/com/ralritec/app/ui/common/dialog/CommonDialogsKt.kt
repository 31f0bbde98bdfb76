/*
 * Top-level helpers that build and show dialogs for an activity: pickers for adding profile
 * background items and projects, for choosing a challenge course or a code language, and
 * confirmations for blocking a user or discarding unsaved changes. Each picker pairs an adapter
 * with a parallel list or array and uses the selected index to choose the action, so the adapter
 * and that list must stay in the same order. The block-user flow chains listeners: confirming
 * sends the block request, and its response shows a result dialog whose answer runs the caller's
 * callback.
 */
@file:JvmName("CommonDialogsKt")

package com.ralritec.app.ui.common.dialog

import android.content.Context
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import app.bundle.StringUtils
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.ui.accounts.ConnectedAccountsFragment
import com.ralritec.app.ui.base.BaseActivity
import com.ralritec.app.ui.play.PlayFragment
import com.ralritec.app.ui.playground.CodeSession
import com.ralritec.app.ui.profile.background.certificate.AddCertificateFragment
import com.ralritec.app.ui.profile.background.education.AddEducationFragment
import com.ralritec.app.ui.profile.background.work.AddWorkExperienceFragment
import com.ralritec.app.ui.profile.overview.OverviewAdapter
import com.ralritec.app.ui.profile.projects.AddProjectGithubFragment
import com.ralritec.app.ui.profile.projects.AddProjectNativeFragment
import com.ralritec.app.ui.profile.projects.EditProjectFragment
import com.ralritec.app.ui.profile.skills.ManageSkillsFragment
import com.ralritec.core.models.CourseBase
import com.ralritec.core.models.profile.IconnedActionableListItem

/**
 * Offers three ways to add a project. The code and GitHub entries pass the current user's id,
 * while the external-link entry opens the project editor in create mode with no user id.
 */
fun showAddProjectDialog(activity: BaseActivity, fragmentManager: FragmentManager) {
    val adapter = OverviewAdapter()
    
    // The index the picker reports is used directly on this list, so the lookup only works if the
    // adapter holds these same items in this order.
    val actionableItems = arrayListOf(
        IconnedActionableListItem(R.drawable.ic_native_colored, R.string.add_project_code, 0, Runnable {
            activity.openFragment(AddProjectNativeFragment::class.java, bundleOf("extraUserId" to App.getInstance().userManager.userId))
        }),
        IconnedActionableListItem(R.drawable.ic_github, R.string.add_project_git, 0, Runnable {
            activity.openFragment(AddProjectGithubFragment::class.java, bundleOf("extraUserId" to App.getInstance().userManager.userId))
        }),
        IconnedActionableListItem(R.drawable.ic_link_black_24dp, R.string.add_project_external, 0, R.attr.textColorSecondary, Runnable {
            activity.openFragment(EditProjectFragment::class.java, bundleOf("mode" to EditProjectFragment.Mode.CREATE))
        })
    )
    
    adapter.setItems(actionableItems)

    PickerDialog.newBuilder(activity)
        .setTitle(R.string.add_user_project_title)
        .setSingleChoice()
        .setAdapter(adapter)
        .setListener { _, which -> actionableItems[which].action.run() }
        .create()!!
        .showDialog(fragmentManager)
}

/**
 * Lists six background categories. Five of them open an activity directly. The projects entry
 * instead opens the nested project picker from showAddProjectDialog, using the same fragment
 * manager.
 */
fun showBackgroundOptions(activity: BaseActivity, fragmentManager: FragmentManager) {
    val adapter = OverviewAdapter()
    
    val actionableItems = arrayListOf(
        IconnedActionableListItem(R.drawable.ic_company, R.string.work_experience, 0, R.attr.textColorSecondary, Runnable { activity.openActivity(AddWorkExperienceFragment::class.java) }),
        IconnedActionableListItem(R.drawable.ic_education, R.string.education, 0, R.attr.textColorSecondary, Runnable { activity.openActivity(AddEducationFragment::class.java) }),
        IconnedActionableListItem(R.drawable.code_black_72x72, R.string.projects, 0, R.attr.textColorSecondary, Runnable { showAddProjectDialog(activity, fragmentManager) }),
        IconnedActionableListItem(R.drawable.lightbulb_outline_black_72x72, R.string.skills, 0, R.attr.textColorSecondary, Runnable { activity.openActivity(ManageSkillsFragment::class.java) }),
        IconnedActionableListItem(R.drawable.certificate_unlocked, R.string.certificates, 0, R.attr.textColorSecondary, Runnable { activity.openActivity(AddCertificateFragment::class.java) }),
        IconnedActionableListItem(R.drawable.ic_link_black_24dp, R.string.connected_accounts, 0, R.attr.textColorSecondary, Runnable { activity.openActivity(ConnectedAccountsFragment::class.java) })
    )
    
    adapter.setItems(actionableItems)

    PickerDialog.newBuilder(activity)
        .setTitle(R.string.overview_add_background)
        .setSingleChoice()
        .setAdapter(adapter)
        .setListener { _, which -> actionableItems[which].action.run() }
        .create()!!
        .showDialog(fragmentManager)
}

/**
 * The name passes through bidi sanitizing before it goes into the title. BlockUserListener sends
 * the request only on the positive button. onBlocked runs only after a successful request, once
 * the success dialog is answered.
 */
fun showBlockUserDialog(activity: BaseActivity, userId: Int, name: String, onBlocked: Runnable?) {
    MessageDialog.createFull(
        activity,
        StringUtils.sanitizeBidi(activity.getString(R.string.block_popup_title_format, name)),
        activity.getString(R.string.block_popup_message),
        activity.getString(R.string.action_block),
        activity.getString(R.string.action_cancel),
        BlockUserListener(activity, userId, name, onBlocked)
    ).showDialog(activity.supportFragmentManager)
}

/**
 * The chosen index looks up the course in the courses list, so CourseAdapter must show the courses
 * in the same order. Picking one logs an event and navigates to the challenge route for userId and
 * that course's id.
 */
fun showChallengeCoursePicker(activity: BaseActivity, fragmentManager: FragmentManager, userId: Int, courses: List<CourseBase>) {
    PickerDialog.newBuilder(activity)
        .setTitle(R.string.challenge_choose_weapon_popup_title)
        .setSingleChoice()
        .setAdapter(CourseAdapter(courses, true))
        .setListener { _, which ->
            val app = activity.app
            app.eventsLogger.logEvent("profile_challenge")
            activity.navigateTo(PlayFragment.challengeRoute(userId, courses[which].id))
        }
        .create()!!
        .showDialog(fragmentManager)
}

/**
 * The anonymous listener forwards every result unchanged, whichever button was pressed, so the
 * caller must check which to tell OK from Cancel.
 */
fun showUnsavedChangesDialog(context: Context, fragmentManager: FragmentManager, listener: MessageDialog.ResultListener) {
    MessageDialog.newBuilder(context)
        .setPositiveButton(R.string.action_ok)
        .setNegativeButton(R.string.action_cancel)
        .setTitle(R.string.title_warning)
        .setMessage(R.string.message_changes_will_be_lost)
        .setListener(object : MessageDialog.ResultListener {
            override fun onResult(which: Int) {
                listener.onResult(which)
            }
        })
        .show(fragmentManager)
}

/**
 * Shows a language picker and navigates to a new code session in the selected language.
 *
 * @param startStory passed on to the new code session.
 */
@JvmOverloads
fun showLanguagePicker(activity: BaseActivity, fragmentManager: FragmentManager, startStory: Boolean = false) {
    // These language codes are indexed by the picked position in the listener, so this array must
    // keep the same order as the names and colors arrays given to the adapter.
    val languages = activity.resources.getStringArray(R.array.code_editor_languages)
    
    PickerDialog.newBuilder(activity)
        .setTitle(R.string.playground_choose_language_title)
        .setAdapter(CodeLanguageAdapter(
            activity.resources.getStringArray(R.array.code_editor_language_names),
            languages,
            activity.resources.getStringArray(R.array.code_editor_language_colors)))
        .setSingleChoice()
        .setItems(R.array.code_editor_language_names)
        .setListener { _, which ->
            val language = languages[which]
            // Records a new-code action for the chosen language and logs an event before
            // navigating.
            activity.app.contentCache.recordActionWithId("new-code", language)
            activity.app.eventsLogger.logEvent("codes_section_new")
            // startStory comes from the caller and defaults to false. @JvmOverloads gives Java
            // callers a version without it.
            activity.navigateTo(CodeSession.forLanguageStartStory(language, startStory))
        }
        .create()!!
        .showDialog(fragmentManager)
}
