/*
 * Fetches problem pages from getProblems, using the query and filters fixed at construction.
 */
package com.ralritec.app.ui.judge.paging

import com.ralritec.app.ui.judge.service.JudgeApiService

internal class ProblemsDataSource(
    private val apiService: JudgeApiService,
    private val query: String?,
    private val status: String,
    private val difficulty: String,
    private val language: String,
    refreshing: Boolean
) : ProblemDataSource(apiService, refreshing) {

    /**
     * A null query is sent as an empty string. The page value becomes index and the page size
     * becomes limit.
     */
    override fun fetchPage(page: Int, pageSize: Int) =
        apiService.getProblems(
            language = language,
            difficultyType = difficulty,
            status = status,
            query = query ?: "",
            index = page,
            limit = pageSize
        )

}
