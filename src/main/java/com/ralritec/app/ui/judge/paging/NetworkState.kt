package com.ralritec.app.ui.judge.paging

sealed class NetworkState {

    /** A further page is being loaded. */
    open class InitialLoading: Loading()

    /** The initial load of a data source created by a refresh (invalidate). */
    open class RefreshLoading: Loading()

    /** The initial page was fetched successfully but contained no items. */
    open class EmptySuccess: Success()

    /** Fetching a further page failed; it can be retried. */
    open class FailedWithRetry: Failed()

    /**
     * The nested states subclass these, so an `is Loading` check also matches InitialLoading and
     * RefreshLoading.
     */
    open class Loading: NetworkState()
    open class Success: NetworkState()
    open class Failed: NetworkState()

}
