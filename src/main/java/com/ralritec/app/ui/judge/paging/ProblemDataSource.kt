/*
 * Adapts a Retrofit call to positional paging. Subclasses supply the call through fetchPage, and
 * loadInitial and loadRange run it via safeApiCall, turning its Loading, Success and Error results
 * into values posted to networkState. A failed load stores a closure that retry replays. An
 * initial page shorter than requested ends all further range loads.
 */
package com.ralritec.app.ui.judge.paging

import androidx.lifecycle.MutableLiveData
import androidx.paging.PositionalDataSource
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.app.ui.judge.data.Problem
import com.ralritec.app.ui.judge.data.ProblemItem
import com.ralritec.app.ui.judge.service.JudgeApiService
import com.ralritec.core.models.Result
import retrofit2.Call

/**
 * Base PositionalDataSource that wraps a Retrofit [Call] into the Paging Library.
 *
 * Sub-classes only need to implement [fetchPage]; the pagination logic and network-state
 * reporting live here.
 */
abstract class ProblemDataSource(
    apiService: JudgeApiService,
    private var refreshing: Boolean
) : PositionalDataSource<Problem>() {

    /** Reflects loading/success/failure of the current request. */
    val networkState: MutableLiveData<NetworkState> = MutableLiveData()

    /**
     * Captures the failed call's params and callback, so a retry re-issues the same request and
     * delivers to the same callback.
     */
    private var retryAction: (() -> Any)? = null

    /**
     * Only loadInitial sets this.
     */
    private var endReached: Boolean = false

    /** Implement to return the correct Retrofit Call for a given page. */
    internal abstract fun fetchPage(
        page: Int,
        pageSize: Int
    ): Call<ProblemItem?>

    override fun loadInitial(
        params: LoadInitialParams,
        callback: LoadInitialCallback<Problem>
    ): Unit = fetchPage(0, params.requestedLoadSize).safeApiCall { result ->
        when (result) {
            is Result.Loading -> {
                // RefreshLoading is a Loading subclass, so observers testing for Loading still
                // match it.
                networkState.postValue(if (refreshing) NetworkState.RefreshLoading() else NetworkState.Loading())
            }

            is Result.Success -> {
                // Cleared on success and error alike, so an initial load repeated through retry
                // reports plain Loading.
                refreshing = false
                val problems = result.data!!.problems
                // Example: 20 requested and 12 returned sets endReached, so every later loadRange
                // returns an empty list without a request.
                if (problems.size < params.requestedLoadSize) {
                    endReached = true
                }
                networkState.postValue(if (problems.isNotEmpty()) NetworkState.Success() else NetworkState.EmptySuccess())
                // The initial page starts at position 0
                callback.onResult(problems, 0)
            }

            is Result.Error -> {
                refreshing = false
                retryAction = { loadInitial(params, callback) }
                networkState.postValue(NetworkState.Failed())
            }
        }
    }

    /**
     * The start position is passed as fetchPage's page argument.
     */
    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<Problem>) {
        if (endReached) {
            // End of list reached, nothing more to load
            callback.onResult(emptyList())
            return
        }

        fetchPage(params.startPosition, params.loadSize).safeApiCall { result ->
            when (result) {
                is Result.Loading -> {
                    networkState.postValue(NetworkState.InitialLoading())
                }

                is Result.Success -> {
                    networkState.postValue(NetworkState.Success())
                    callback.onResult(result.data!!.problems)
                }

                is Result.Error -> {
                    // FailedWithRetry marks a failed range load, unlike loadInitial's plain
                    // Failed.
                    retryAction = { loadRange(params, callback) }
                    networkState.postValue(NetworkState.FailedWithRetry())
                }
            }
        }
    }

    /**
     * The action is cleared before it runs, so each failure is replayed at most once; with nothing
     * pending this does nothing.
     */
    fun retry() {
        val action = retryAction
        retryAction = null
        action?.invoke()
    }

}
