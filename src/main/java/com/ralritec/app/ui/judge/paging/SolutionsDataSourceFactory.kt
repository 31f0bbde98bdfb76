/*
 * Creates SolutionsDataSource instances for a single problem id and status filter.
 */
package com.ralritec.app.ui.judge.paging

import androidx.paging.DataSource
import com.ralritec.app.ui.judge.data.Problem
import com.ralritec.app.ui.judge.service.JudgeApiService

internal class SolutionsDataSourceFactory(
    private val apiService: JudgeApiService,
    private val problemId: Int,
    private val status: String
) : ReloadableDataSourceFactory<SolutionsDataSource>(apiService) {

    /**
     * The source is marked as a refresh when created after invalidate. It is posted so the
     * listing's state streams and retry follow it.
     */
    override fun create(): DataSource<Int, Problem> =
        SolutionsDataSource(apiService, problemId, status, consumeInvalidated()).also {
            dataSource.postValue(it)
        }

}
