/*
 * Concrete judge task list that supplies view_learn_judge_filter as its filter header and keeps
 * every other default.
 */
package com.ralritec.app.ui.judge

import com.ralritec.R

class LearnJudgeTasksFragment : JudgeTasksFragment() {

    override fun getFilterLayoutRes(): Int = R.layout.view_learn_judge_filter
}
