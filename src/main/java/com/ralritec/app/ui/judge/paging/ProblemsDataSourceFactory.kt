/*
 * Creates ProblemsDataSource instances carrying the same query and filters each time the paging
 * library asks for one.
 */
package com.ralritec.app.ui.judge.paging

import androidx.paging.DataSource
import com.ralritec.app.ui.judge.data.Problem
import com.ralritec.app.ui.judge.service.JudgeApiService

internal class ProblemsDataSourceFactory(
    private val apiService: JudgeApiService,
    private val query: String?,
    private val status: String,
    private val difficulty: String,
    private val language: String
) : ReloadableDataSourceFactory<ProblemsDataSource>(apiService) {

    /**
     * consumeInvalidated flags the new source as a refresh when invalidate preceded it. postValue
     * publishes it from any thread for the repository's switchMap.
     */
    override fun create(): DataSource<Int, Problem> =
        ProblemsDataSource(apiService, query, status, difficulty, language, consumeInvalidated()).also {
            dataSource.postValue(it)
        }

}
