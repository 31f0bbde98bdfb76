package com.ralritec.app.ui.judge.paging

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import com.ralritec.app.ui.judge.data.Problem
import com.ralritec.app.ui.judge.service.JudgeApiService

/**
 * Base DataSource.Factory that exposes [invalidate] so callers can trigger a fresh load
 * without re-constructing the PagedList.
 *
 * [dataSource] is LiveData so the UI can observe [NetworkState] from the active DataSource
 * via [androidx.lifecycle.Transformations.switchMap].
 */
abstract class ReloadableDataSourceFactory<T: ProblemDataSource>(
    @Suppress("UNUSED_PARAMETER") apiService: JudgeApiService
) : DataSource.Factory<Int, Problem>() {

    /**
     * Holds the most recently created source; empty until create runs, so invalidate does nothing
     * before then.
     */
    val dataSource = MutableLiveData<T>()

    private var invalidated = false

    /** Invalidates the current data source; the next one created is marked as a refresh. */
    fun invalidate() {
        dataSource.value?.apply {
            // Set before invalidating, because invalidation makes the paging library call create,
            // which consumes this flag.
            invalidated = true
            invalidate()
        }
    }

    /** Returns true (and clears the flag) if [invalidate] was called since the last [create]. */
    protected fun consumeInvalidated(): Boolean =
        if (invalidated) {
            invalidated = false
            true
        } else false
}
