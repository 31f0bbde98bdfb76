/*
 * Holds the judge screen's filters and search query and turns each change into a new Listing from
 * ProblemListingRepository. The current Listing is kept in one MutableLiveData, and pagedList and
 * networkState follow its inner LiveData through switchMap, so observers move to every new listing
 * without subscribing again. While page is 0 a listing is built from all filters and the query.
 * After loadPage sets a positive page, solutions for that page and the status filter are listed
 * instead.
 */
package com.ralritec.app.ui.judge

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.ui.judge.data.Problem
import com.ralritec.app.ui.judge.paging.Listing
import com.ralritec.app.ui.judge.paging.NetworkState
import com.ralritec.app.ui.judge.paging.ProblemListingRepository
import com.ralritec.app.ui.judge.service.JudgeApiService

class JudgeViewModel : ViewModel() {
    private val apiService: JudgeApiService = RetroApiBuilder
        .getClient("https://api2.judge.example/v2/judge/judge/", true)
        .create(JudgeApiService::class.java)

    private val repository = ProblemListingRepository(apiService)
    private val listingObservable = MutableLiveData<Listing<Problem>>()
    /**
     * Changed only by loadPage; any positive value makes every later fetch list solutions.
     */
    private var page = 0

    /**
     * switchMap drops the previous listing's pagedList and follows the new one each time
     * listingObservable changes.
     */
    val pagedList: LiveData<PagedList<Problem>> =
        Transformations.switchMap(listingObservable, PagedListMapper)

    val networkState: LiveData<NetworkState> =
        Transformations.switchMap(listingObservable, NetworkStateMapper)

    var searchQuery = ""
        private set

    private var languageFilter = "all"
    private var statusFilter = "all"
    private var difficultyFilter = "all"

    /**
     * Setting value this way must happen on the main thread. When page is positive, the language,
     * difficulty and search values are not used.
     */
    private fun fetchPage() {
        if (page > 0) {
            listingObservable.value = repository.listSolutions(page, statusFilter)
        } else {
            listingObservable.value = repository.listProblems(statusFilter, difficultyFilter, languageFilter, searchQuery)
        }
    }

    fun retryLastRequest() {
        // Does nothing before the first fetch, because no Listing exists yet.
        listingObservable.value?.refresh?.invoke()
    }

    fun refreshLastRequest() {
        listingObservable.value?.retry?.invoke()
    }

    fun setLanguageFilter(filter: String) {
        // Filters are compared ignoring case, so changing only the case, such as "All" to "all",
        // does not refetch; the search query is compared exactly.
        if (!languageFilter.equals(filter, ignoreCase = true)) {
            languageFilter = filter
            fetchPage()
        }
    }

    fun setDifficultyFilter(filter: String) {
        if (!difficultyFilter.equals(filter, ignoreCase = true)) {
            difficultyFilter = filter
            fetchPage()
        }
    }

    fun setSearchQuery(searchQuery: String) {
        if (this.searchQuery != searchQuery) {
            this.searchQuery = searchQuery
            fetchPage()
        }
    }

    fun setStatusFilter(filter: String) {
        if (!statusFilter.equals(filter, ignoreCase = true)) {
            statusFilter = filter
            fetchPage()
        }
    }

    /**
     * Unlike the setters, this always fetches, even when page and status are unchanged.
     */
    fun loadPage(page: Int, status: String) {
        this.page = page
        this.statusFilter = status
        fetchPage()
    }

    fun refresh() {
        fetchPage()
    }

    private object PagedListMapper : Function<Listing<Problem>, LiveData<PagedList<Problem>>> {
        override fun apply(input: Listing<Problem>): LiveData<PagedList<Problem>> {
            return input.pagedList
        }
    }

    private object NetworkStateMapper : Function<Listing<Problem>, LiveData<NetworkState>> {
        override fun apply(input: Listing<Problem>): LiveData<NetworkState> {
            return input.networkState
        }
    }

    class JudgeViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return JudgeViewModel() as T
        }
    }
}
