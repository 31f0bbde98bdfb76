/*
 * Shows a searchable, filterable, paged list of judge problems backed by JudgeViewModel.
 * Subclasses supply the filter layout and can change the solved-status arrays, usesFilters and
 * initViewModel. The view model's paged list feeds JudgeProblemAdapter, and its network state
 * drives the adapter's load state, the LoadingView, the swipe-refresh spinner and the no-results
 * text. Search text, spinner choices, swipe refresh and retry taps all go back into the view model
 * as setters or request calls. The adapter and the EventBus registration live from onCreate to
 * onDestroy, so they outlast the views rebuilt in onCreateView.
 */
package com.ralritec.app.ui.judge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.ArrayRes
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.bundle.BundleBuilder
import app.bundle.RandomUtils
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.ui.base.InfiniteScrollingFragment
import com.ralritec.app.ui.judge.data.Problem
import com.ralritec.app.ui.judge.data.ProblemSolvedEvent
import com.ralritec.app.ui.judge.paging.NetworkState
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment
import com.ralritec.app.views.RecyclerViewHeader
import com.ralritec.app.views.SearchViewInterop
import com.ralritec.app.views.loading.LoadingView
import com.ralritec.app.views.LinearDividerDecoration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Vertical list of judge tasks
 */
abstract class JudgeTasksFragment : InfiniteScrollingFragment(),
    JudgeProblemAdapter.JudgeListener, SearchView.OnQueryTextListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: JudgeProblemAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var loadingView: LoadingView
    private lateinit var searchView: SearchViewInterop
    private lateinit var noResults: TextView
    /**
     * Network state from the previous emission; the observer uses it to undo whatever that state
     * turned on before it applies the new one.
     */
    private var listState: NetworkState? = null
    /**
     * Last query passed to search or restored from the view model; onQueryTextChange compares
     * against it to tell when the field has been cleared.
     */
    private var lastQuery: String = ""

    /**
     * Scoped to this fragment, so the query, the filters and the paged list survive view
     * recreation while the fragment instance lives.
     */
    private val viewModel: JudgeViewModel by viewModels { JudgeViewModel.JudgeViewModelFactory() }

    /**
     * Binds the toolbar search action to this fragment. When the view model already holds a query,
     * it expands the action and refills the text without submitting, so a recreated menu shows the
     * active search. It returns early when the item has no action view, which leaves searchView
     * uninitialized.
     */
    private fun setupSearchView(item: MenuItem) {
        if (item.actionView == null) {
            return
        }
        searchView = item.actionView as SearchViewInterop
        searchView.setOnQueryTextListener(this)
        val query = if (viewModel.searchQuery.isNotEmpty()) viewModel.searchQuery else ""
        if (query.isNotEmpty()) {
            searchView.resetView()
            item.expandActionView()
            searchView.setQuery(query, false)
            lastQuery = query
        }
        // The close button only clears the text; the empty text change that follows is what resets
        // an active search in onQueryTextChange.
        searchView.findViewById<View>(R.id.search_close_btn)?.setOnClickListener {
            searchView.setQuery("", false)
        }
    }

    private fun search(query: String) {
        lastQuery = query
        viewModel.setSearchQuery(query)
    }

    @LayoutRes
    abstract fun getFilterLayoutRes(): Int

    /**
     * Each spinner is optional in the inflated filter layout. For each one present, the label list
     * and key list must line up index by index, because the selected position indexes the key list
     * directly.
     */
    private fun setupFilterSpinners(view: View) {
        view.findViewById<Spinner>(R.id.language_spinner)?.let {
            // Puts an All label and a matching "all" key in front so indexes stay aligned:
            // position 0 sends "all", and position 1 sends the first entry of
            // judge_code_languages.
            val filterItems = arrayListOf(this.getString(R.string.filter_item_all))
            val filterTapTypes = resources.getStringArray(R.array.judge_code_language_names)
            filterItems.addAll(filterTapTypes)
            val filterKeys = arrayListOf("all")
            filterKeys.addAll(resources.getStringArray(R.array.judge_code_languages))
            val spinnerAdapter: ArrayAdapter<String> = ArrayAdapter(
                requireContext(),
                R.layout.view_language_spinner_item, 0, filterItems
            )
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
            it.adapter = spinnerAdapter
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    viewModel.setLanguageFilter(filterKeys[position])
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        view.findViewById<Spinner>(R.id.difficulty_filter_spinner)?.let {
            val filterKeys = resources.getStringArray(R.array.judge_difficulty_filter_values).toList()
            val filterItems = resources.getStringArray(R.array.judge_difficulty_filter_names).toList()
            val spinnerAdapter: ArrayAdapter<String> = ArrayAdapter(
                requireContext(),
                R.layout.view_spinner_item_with_icon, 0, filterItems
            )
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
            it.adapter = spinnerAdapter
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    viewModel.setDifficultyFilter(filterKeys[position])
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        view.findViewById<Spinner>(R.id.solved_status_filter_spinner)?.let {
            // Keys and names come from overridable resources, so a subclass can offer a different
            // set of solved-status choices.
            val filterKeys = resources.getStringArray(getSolvedStatusesStringRes()).toList()
            val filterItems = resources.getStringArray(getSolvedStatusNamesStringRes()).toList()
            val spinnerAdapter: ArrayAdapter<String> = ArrayAdapter(
                requireContext(),
                R.layout.view_spinner_item_with_icon, 0, filterItems
            )
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
            it.adapter = spinnerAdapter
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    viewModel.setStatusFilter(filterKeys[position])
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }
    }

    /**
     * Subclasses that return false get a hidden header and no spinners.
     */
    protected open fun usesFilters(): Boolean = true

    @ArrayRes
    protected open fun getSolvedStatusesStringRes(): Int = R.array.judge_solved_state_filter_values

    @ArrayRes
    protected open fun getSolvedStatusNamesStringRes(): Int = R.array.judge_solved_state_filter_names

    /**
     * Swipe-to-refresh uses the same retryLastRequest call.
     */
    override fun refreshNow() {
        viewModel.retryLastRequest()
    }

    /**
     * Logs a per-screen search event, then hands the query to the view model; returning false
     * leaves SearchView's default submit handling in place.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        app.eventsLogger.logEvent("${getScreenName()}_search")
        search(query)
        return false
    }

    /**
     * Called once from onCreate, before any view exists; the default starts a fresh load, and
     * overrides decide how the list is first filled.
     */
    protected open fun initViewModel(viewModel: JudgeViewModel) {
        viewModel.refresh()
    }

    /**
     * Loading more re-runs the view model's last request instead of going through fetchPage.
     */
    override fun onLoadMore() {
        viewModel.refreshLastRequest()
    }

    /**
     * Delivered through EventBus between onCreate and onDestroy; adapter is assigned before
     * registration, so it is set whenever an event arrives.
     */
    @Subscribe()
    fun addSolvedLanguages(event: ProblemSolvedEvent) {
        adapter.markLanguageSolved(event.problemId, event.solutionLanguage)
    }

    /**
     * Pro problems, for a user without an active Pro subscription, open the subscription screen
     * with the ad flag and the coach-list ad key; any other problem opens JudgeTabFragment with
     * its id and title.
     */
    override fun onProblemClicked(problem: Problem) {
        if (problem.isPro && !App.getInstance().userManager.isProActive) {
            val adBuilder = BundleBuilder()
            adBuilder.putBoolean("is_ad", true)
            adBuilder.putString("ad_key", "coach-list-item")
            this.navigateToPageWithBundle(ChooseSubscriptionFragment::class.java, adBuilder.bundle)
            return
        }
        val args = BundleBuilder()
        args.putInt("task_id", problem.id)
        args.putString("task_name", problem.title)
        this.navigateToPageWithBundle(JudgeTabFragment::class.java, args.bundle)
    }

    /**
     * Only clearing the field searches live: with lastQuery "sort", erasing the text calls
     * search(""), while typing "so" does nothing until it is submitted.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty() && !RandomUtils.objectsEqual(lastQuery, newText)) {
            search(newText)
        }
        return false
    }

    /**
     * No-op; pages arrive through the pagedList observer.
     */
    override fun fetchPage() {

    }

    override fun getImpressionKey(): String = "code-coach"

    /**
     * Both observers are bound to viewLifecycleOwner, so they stop with the view and are added
     * again when the view is recreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.pagedList.observe(viewLifecycleOwner, Observer {
            adapter.submitList(it)
        })

        viewModel.networkState.observe(viewLifecycleOwner, Observer {
            // First clears what the previous state showed: the adapter load state after
            // InitialLoading or FailedWithRetry, the swipe spinner after RefreshLoading, the
            // LoadingView mode after Failed or Loading, and the no-results text after
            // EmptySuccess.
            when (listState) {
                is NetworkState.InitialLoading, is NetworkState.FailedWithRetry -> {
                    if (it !is NetworkState.FailedWithRetry || it !is NetworkState.InitialLoading) {
                        adapter.setLoadState(0)
                    }
                }
                is NetworkState.RefreshLoading -> {
                    swipeRefreshLayout.isRefreshing = false
                }
                is NetworkState.Failed, is NetworkState.Loading -> {
                    if (it !is NetworkState.Failed || it !is NetworkState.Loading) {
                        loadingView.setMode(0)
                    }
                }
                is NetworkState.EmptySuccess -> {
                    noResults.visibility = View.GONE
                }
                else -> {}
            }
            // Then applies the new state. A refresh keeps the swipe spinner running and leaves the
            // LoadingView and no-results text alone, while every other state stops the spinner.
            val refreshLoading = it is NetworkState.RefreshLoading
            if (!refreshLoading) {
                swipeRefreshLayout.isRefreshing = false
            }
            // Example: going from InitialLoading to EmptySuccess first sets adapter load state 0,
            // then stops the spinner and shows the no-results text.
            if (it is NetworkState.InitialLoading) {
                adapter.setLoadState(1)
            } else if (it is NetworkState.FailedWithRetry) {
                adapter.setLoadState(3)
            } else if (!refreshLoading) {
                if (it is NetworkState.Loading) {
                    loadingView.setMode(1)
                } else if (it is NetworkState.Failed) {
                    loadingView.setMode(2)
                } else if (it is NetworkState.EmptySuccess) {
                    noResults.visibility = View.VISIBLE
                }
            }
            listState = it
        })
    }

    /**
     * Runs before onCreateView, so the first request and the adapter exist before the RecyclerView
     * is attached, and the same adapter is reused when the view is rebuilt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViewModel(viewModel)
        setTitleRes(R.string.page_title_judge)
        adapter = JudgeProblemAdapter()
        adapter.setListener(this)
        EventBus.getDefault().register(this)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_judge_tasks, menu)
        val item = menu.findItem(R.id.action_search)
        setupSearchView(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_judges, container, false)

        recyclerView = rootView.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(
            LinearDividerDecoration(
                requireContext(),
                LinearLayoutManager.VERTICAL
            )
        )
        recyclerView.adapter = adapter
        // Item changes are treated as not changing the list's own size.
        recyclerView.setHasFixedSize(true)
        noResults = rootView.findViewById(R.id.no_results)
        loadingView = rootView.findViewById(R.id.loading_view)
        loadingView.setErrorRes(R.string.error_unknown_text)
        loadingView.setLoadingRes(R.string.loading)
        // Retry on the loading view calls refreshLastRequest like onLoadMore, while swipe refresh
        // calls retryLastRequest.
        loadingView.setOnRetryListener {
            viewModel.refreshLastRequest()
        }

        val header = rootView.findViewById<RecyclerViewHeader>(R.id.recycler_view_header)
        // The header is attached to the list and loading view before the filter layout is added;
        // the spinners are then looked up from rootView, which contains the header.
        if (usesFilters()) {
            header.attach(recyclerView, loadingView)
            header.addView(inflater.inflate(getFilterLayoutRes(), header, false))
            setupFilterSpinners(rootView)
        } else {
            header.visibility = View.GONE
        }

        swipeRefreshLayout = rootView.findViewById(R.id.refresh_layout)
        swipeRefreshLayout.setColorSchemeResources(
            R.color.app_primary_color_700,
            R.color.app_primary_color,
            R.color.app_accent_color,
            R.color.app_accent_color_700
        )
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.retryLastRequest()
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Guarded because setupSearchView can return before it assigns searchView.
        if (this::searchView.isInitialized) {
            searchView.setOnQueryTextListener(null)
        }
    }
}
