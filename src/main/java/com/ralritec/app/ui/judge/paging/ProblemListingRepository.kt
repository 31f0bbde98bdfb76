/*
 * Builds Listing objects for problems or solutions. Each call creates a new data source factory,
 * so every listing pages independently, and all listings share one paging configuration.
 */
package com.ralritec.app.ui.judge.paging

import androidx.lifecycle.Transformations
import androidx.paging.PagedList
import androidx.paging.toLiveData
import com.ralritec.app.ui.judge.data.Problem
import com.ralritec.app.ui.judge.service.JudgeApiService

class ProblemListingRepository(
    private val apiService: JudgeApiService
) {

    /**
     * Placeholders are off, which matches loadInitial reporting its page without a total count.
     * The initial load hint equals the page size, so a first page under 20 items ends paging.
     */
    private fun buildListing(factory: ReloadableDataSourceFactory<out ProblemDataSource>): Listing<Problem> {
        val config = PagedList.Config.Builder()
            .setPageSize(20)
            .setPrefetchDistance(5)
            .setInitialLoadSizeHint(20)
            .setEnablePlaceholders(false)
            .build()

        val data = factory.toLiveData(config = config)

        // Both state streams switch to the networkState of whichever source the factory posts
        // last, so they emit the same values. Retry does nothing until a source exists.
        return Listing(
            pagedList = data,
            networkState = Transformations.switchMap(factory.dataSource) { it.networkState },
            refreshState = Transformations.switchMap(factory.dataSource) { it.networkState },
            refresh = { factory.invalidate() },
            retry = { factory.dataSource.value?.retry() }
        )
    }

    fun listSolutions(problemId: Int, statusFilter: String): Listing<Problem> =
        buildListing(
            SolutionsDataSourceFactory(
                apiService = apiService,
                problemId = problemId,
                status = statusFilter
            )
        )

    fun listProblems(
        statusFilter: String,
        difficultyFilter: String,
        languageFilter: String,
        query: String
    ): Listing<Problem> =
        buildListing(
            ProblemsDataSourceFactory(
                apiService = apiService,
                query = query,
                status = statusFilter,
                difficulty = difficultyFilter,
                language = languageFilter
            )
        )

}
