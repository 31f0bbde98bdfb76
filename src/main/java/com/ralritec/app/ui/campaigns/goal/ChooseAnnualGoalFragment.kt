/*
 * Shows a single-choice grid of annual goals from a poll popup and sends the user's answer.
 * onCreate takes the popup from the "poll" argument or asks GoalPopupViewModel to load it, and
 * onActivityCreated observes the view model's popup result to switch between the loading view, the
 * goal grid and the goal-already-set layout. onCreateView wires the buttons, which read the shared
 * goalPopup and selectedIndex fields. Continuing sends the chosen choice to the web service and
 * opens PostAnnualGoalFragment with the matching goal, while skipping logs a popup action and
 * clears the back stack.
 */
package com.ralritec.app.ui.campaigns.goal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.android.volley.Response
import com.ralritec.R
import com.ralritec.app.ui.HomeActivity
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.base.BaseActivity
import com.ralritec.app.views.loading.LoadingView
import com.ralritec.core.models.PollChoice
import com.ralritec.core.models.PollGoalPopup
import com.ralritec.core.models.Result
import com.ralritec.core.web.ParamMap
import com.ralritec.core.web.ServiceResult

class ChooseAnnualGoalFragment : AppFragment() {

    private lateinit var goalListView: GridView
    private lateinit var setGoalButton: Button
    private lateinit var skipGoalButton: Button

    private lateinit var mainContent: View
    private lateinit var goalAlreadySetLayout: View
    private lateinit var loadingView: LoadingView

    private val viewModel: GoalPopupViewModel by viewModels()

    /**
     * Stays -1 until a grid item is clicked; the continue button is not clickable before that, so
     * its handler only sees an index set by a click.
     */
    private var selectedIndex = -1
    /**
     * Set in onCreate from arguments or by a Success result; every button handler dereferences it
     * with !!, so it must be filled before any of them runs.
     */
    private var goalPopup: PollGoalPopup? = null

    override fun isInteractive() = true

    override fun isBlockingNavigation(): Boolean {
        return !app.isTabletDevice
    }

    override fun shouldShowToolbar(): Boolean {
        return false
    }

    override fun allowsSkip(): Boolean {
        return false
    }

    /**
     * Request callbacks ignore the response, so both web calls are fire-and-forget and the screen
     * never waits for them.
     */
    object LogPopupActionListener : Response.Listener<ServiceResult> {
        override fun onResponse(response: ServiceResult) {}
    }

    object ApplyPollResponseListener : Response.Listener<ServiceResult> {
        override fun onResponse(response: ServiceResult) {}
    }

    /**
     * Selects start tab 0 only when the activity is a HomeActivity; any other activity, or null,
     * does nothing.
     */
    class OpenHomeRunnable(private val activity: BaseActivity?) : Runnable {

        override fun run() {
            (activity as? HomeActivity)?.selectStartTab(0)
        }

    }

    override fun applyTopMargin(topMargin: Int) {
        super.applyTopMargin(topMargin)
        // A top margin of exactly 2 gives two columns; any other value, such as 0 or 3, gives one.
        goalListView.numColumns = if (topMargin == 2) 2 else 1
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.popup.observe(
            viewLifecycleOwner,
            Observer { result ->
                when (result) {
                    is Result.Success -> {
                        loadingView.setMode(0)
                        val popup = result.data
                        // Success with null data shows the goal-already-set layout instead of the
                        // grid.
                        if (popup == null) {
                            mainContent.visibility = View.GONE
                            goalAlreadySetLayout.visibility = View.VISIBLE
                        } else {
                            mainContent.visibility = View.VISIBLE
                            goalAlreadySetLayout.visibility = View.GONE
                            goalPopup = popup
                            // Grid positions map straight onto goals, and the continue handler
                            // uses the same index into choices, so goals and choices must line up
                            // entry for entry.
                            goalListView.adapter = ArrayAdapter(
                                context!!,
                                R.layout.item_annual_goal,
                                goalPopup!!.goals
                            )
                        }
                    }
                    is Result.Loading -> {
                        mainContent.visibility = View.GONE
                        goalAlreadySetLayout.visibility = View.GONE
                        loadingView.setMode(1)
                    }
                    is Result.Error -> {
                        mainContent.visibility = View.GONE
                        goalAlreadySetLayout.visibility = View.GONE
                        loadingView.setMode(2)
                    }
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        goalPopup = arguments?.getParcelable("poll")
        // When an argument popup is present, it is handed to the view model instead of loading
        // over the network.
        if (goalPopup == null)
            viewModel.loadPopup()
        else viewModel.showPoll(goalPopup!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_annual_goal_choose, container, false)

        mainContent = rootView.findViewById(R.id.main_content)
        goalAlreadySetLayout = rootView.findViewById(R.id.goal_set_layout)

        setGoalButton = rootView.findViewById(R.id.button_continue)
        goalListView = rootView.findViewById(R.id.goal_list_view)
        goalListView.choiceMode = GridView.CHOICE_MODE_SINGLE

        loadingView = rootView.findViewById(R.id.loading_view)
        loadingView.setErrorRes(R.string.error_unknown_text)
        loadingView.setLoadingRes(R.string.loading)
        // Retry always reloads over the network, even when the popup first came from arguments.
        loadingView.setOnRetryListener { viewModel.loadPopup() }
        loadingView.setDarkModeEnabled(true)

        // Half alpha marks the button as disabled until a goal is picked; the item click restores
        // full alpha.
        setGoalButton.alpha = 0.5f

        goalListView.setOnItemClickListener { _, _, i, _ ->
            selectedIndex = i
            setGoalButton.alpha = 1f
            setGoalButton.isClickable = true
        }

        setGoalButton.setOnClickListener {
            val bundle = Bundle()
            app.webService.request(
                ServiceResult::class.java, "ApplyPollResponse",
                ParamMap.create().add("pollId", goalPopup!!.pollId)
                        .add("choiceId", (goalPopup!!.choices[selectedIndex] as PollChoice).id),
                ApplyPollResponseListener
            )
            // Navigation follows immediately after the request is queued and does not wait for it.
            bundle.putParcelable("goal", goalPopup!!.goals[selectedIndex])
            navigateToPageWithBundle(
                PostAnnualGoalFragment::class.java,
                bundle
            )
        }
        // setOnClickListener makes the view clickable, so this must come after it to keep the
        // button inert until a selection.
        setGoalButton.isClickable = false

        skipGoalButton = rootView.findViewById(R.id.button_skip)
        skipGoalButton.setOnClickListener {
            app.webService.request(
                ServiceResult::class.java, "LogPopupAction",
                ParamMap.create().add("popupId", goalPopup!!.id).add("action", 0),
                LogPopupActionListener
            )
            // Action 0 is logged for the popup before the back stack is cleared.
            clearBackStack()
        }

        val goHomeButton = rootView.findViewById<Button>(R.id.button_start_learning)
        goHomeButton.setOnClickListener {
            clearBackStack()
            // Posting defers the tab change to a later pass of the UI thread, after clearBackStack
            // has returned.
            rootView.post(OpenHomeRunnable(mainActivity))
        }

        return rootView
    }

}
