/*
 * Fetches pages of one problem's solutions from getSolutions, filtered by status.
 */
package com.ralritec.app.ui.judge.paging

import com.ralritec.app.ui.judge.service.JudgeApiService

internal class SolutionsDataSource(
    private val apiService: JudgeApiService,
    private val problemId: Int,
    private val status: String,
    refreshing: Boolean
) : ProblemDataSource(apiService, refreshing) {

    override fun fetchPage(page: Int, pageSize: Int) =
        apiService.getSolutions(problemId, status, page, pageSize)

}
