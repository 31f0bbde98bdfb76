/*
 * Groups the paged data, load-state streams and refresh/retry actions that one paged list exposes
 * to the UI.
 */
package com.ralritec.app.ui.judge.paging

import androidx.lifecycle.LiveData
import androidx.paging.PagedList

data class Listing<T>(
    val pagedList: LiveData<PagedList<T>>,
    val networkState: LiveData<NetworkState>,
    val refreshState: LiveData<NetworkState>,
    val refresh: () -> Unit,
    val retry: () -> Unit
)
