/*
 * A variant of the judge task list shown on a profile. It swaps in a profile filter layout and
 * profile solved-status arrays, and it hides the options menu. Filters apply only when the
 * "profile_id" argument matches the signed-in user's id. In that case the page loads "all" tasks;
 * otherwise it loads only "solved" ones.
 */
package com.ralritec.app.ui.judge

import android.os.Bundle

import androidx.appcompat.widget.SearchView

import com.ralritec.R
import com.ralritec.app.App

class ProfileJudgeTasksFragment : JudgeTasksFragment(), SearchView.OnQueryTextListener {

    private var cachedViews: HashMap<Any?, Any?>? = null

    override fun getFilterLayoutRes(): Int =
        R.layout.view_profile_judge_filter

    override fun getSolvedStatusesStringRes(): Int =
        R.array.judge_profile_solved_state_filter_values
    override fun getSolvedStatusNamesStringRes(): Int =
        R.array.judge_profile_solved_state_filter_names

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun usesFilters(): Boolean {
        // Requires the fragment arguments to be set; !! throws if they are missing.
        return app.userManager.userId == arguments!!.getInt("profile_id")
    }

    override fun initViewModel(viewModel: JudgeViewModel) {
        viewModel.loadPage(arguments!!.getInt("profile_id"), if (usesFilters()) "all" else "solved")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptied after the base class tears down its views, so no cached view outlives the view
        // hierarchy.
        clearViewCache()
    }

    fun clearViewCache() {
        cachedViews?.clear()
    }
}
