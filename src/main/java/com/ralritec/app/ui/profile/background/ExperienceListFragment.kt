/*
 * Provides a base fragment for a profile's list of background entries. Subclasses supply the
 * adapter, the empty-state button text, loadData and reload, and they call showLoading,
 * showContent or showError to drive the shared loading view, swipe refresh, list and empty layout.
 * onCreate takes the profile id from the arguments and falls back to the signed-in user. Comparing
 * that id with the signed-in user decides whether owner-only behaviour applies. A successful
 * activity result with request code 606 triggers a reload.
 */
package com.ralritec.app.ui.profile.background

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.widgets.BottomOffsetDecoration
import com.ralritec.app.ui.common.widgets.FabController
import com.ralritec.app.views.loading.LoadingView

abstract class ExperienceListFragment : AppFragment(),
    FabController.FabClient {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When arguments is null, the Elvis branch throws, so the fragment must be created with an
        // arguments bundle. A missing key falls back to the current user id.
        val profileId = arguments?.getInt("profile_id", app.userManager.userId)
            ?: throw NullPointerException()
        this.profileId = profileId
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_expanded_experiences, container, false)

        recyclerView = v.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Only on the user's own profile does the list get the bottom offset decoration. Other
        // profiles call onStateChanged instead.
        if (profileId == app.userManager.userId) {
            recyclerView.addItemDecoration(BottomOffsetDecoration())
        } else
            onStateChanged()

        loadingView = v.findViewById(R.id.loading_view)
        loadingView.setOnRetryListener(Runnable { loadData(app.userManager.userId) })

        swipeRefreshLayout = v.findViewById(R.id.refresh_layout)
        swipeRefreshLayout.setColorSchemeResources(
            R.color.app_primary_color_700,
            R.color.app_primary_color,
            R.color.app_accent_color,
            R.color.app_accent_color_700
        )
        swipeRefreshLayout.setOnRefreshListener {
            reload()
        }

        loadingView.setErrorRes(R.string.error_unknown_text)
        loadingView.setOnRetryListener(Runnable { reload() })

        noItemsLayout = v.findViewById(R.id.no_items_layout)
        noItemsButton = v.findViewById(R.id.empty_list_button)
        noItemsButton.setText(getEmptyButtonText())
        // The empty-state button runs the same action as the FAB.
        noItemsButton.setOnClickListener { onFabClick() }

        recyclerView.setAdapter(createAdapter())

        return v
    }

    override fun getIconRes(): Int = R.drawable.ic_add_white

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaching the adapter keeps it from staying tied to the destroyed RecyclerView.
        // releaseResources then lets subclasses free their own state.
        recyclerView.setAdapter(null)
        releaseResources()
    }

    protected abstract fun getEmptyButtonText(): Int
    protected abstract fun loadData(userId: Int)

    protected fun showError() {
        loadingView.setMode(2)
        swipeRefreshLayout.setRefreshing(false)
        recyclerView.setVisibility(View.GONE)

        // On the user's own profile, an error also calls onDismiss.
        if (profileId == app.userManager.userId) {
            onDismiss()
        }
    }

    protected fun showLoading() {
        // While a swipe refresh is already spinning, the loading view is left as it is.
        if (!swipeRefreshLayout.isRefreshing)
            loadingView.setMode(1)
    }

    protected fun showContent(showNoItems: Boolean) {
        loadingView.setMode(0)
        swipeRefreshLayout.setRefreshing(false)
        recyclerView.setVisibility(View.VISIBLE)

        // The list stays visible and the empty layout is shown with it. Visitors see that layout
        // without the add button.
        if (showNoItems) {
            noItemsLayout.setVisibility(View.VISIBLE)
            if (profileId != app.userManager.userId)
                noItemsButton.setVisibility(View.GONE)
                
            onStateChanged()
        }
    }

    protected abstract fun reload()

    open fun releaseResources() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, and of the successful ones only request code
        // 606 reloads.
        if (resultCode != Activity.RESULT_OK)
            return

        when (requestCode) {
            606 -> reload()
        }
    }

    abstract fun createAdapter(): RecyclerView.Adapter<out RecyclerView.ViewHolder>

    /**
     * These views are assigned in onCreateView, so calling a show method before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var loadingView: LoadingView
    private lateinit var noItemsButton: Button
    protected lateinit var noItemsLayout: View
    protected lateinit var recyclerView: RecyclerView
    protected lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * This is written only in onCreate. Subclasses can read it but not change it.
     */
    protected var profileId = 0
        private set

}
