/*
 * Lets the user pick one of three goal durations, keeps the chosen number of seconds in
 * SetLearnGoalViewModel, and submits it through that view model. onCreate reads the onboarding
 * flag. onCreateView binds the views and click listeners. onActivityCreated observes the view
 * model's result and, during onboarding with pages, also observes navigation events and fills the
 * texts and selection from the fragment arguments. The onboardingFlow flag decides whether skip,
 * success, retry and back move to the next onboarding page or leave the screen.
 */
package com.ralritec.app.ui.experiment.learngoal

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.chips.Feature
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.onboarding.OnboardingDynamicFlowResult
import com.ralritec.app.ui.onboarding.OnboardingNavigator
import com.ralritec.app.views.loading.LoadingView
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.experiment.PageData

class SetLearnGoalFragment : AppFragment() {
    private lateinit var title: TextView
    private lateinit var subTitle: TextView
    private val onboardingFlowBehavior: OnboardingNavigator = app.onboardingState
    /**
     * Read from "arg_onboarding_flow" in onCreate and false when there are no arguments; it must
     * be set before any listener or observer that reads it fires.
     */
    private var onboardingFlow = false
    private var pageData: PageData? = null

    val viewModel by viewModels<SetLearnGoalViewModel>()
    private lateinit var loadingView: LoadingView
    private lateinit var textGoalOne: CheckedTextView
    private lateinit var textGoalTwo: CheckedTextView
    private lateinit var textGoalThree: CheckedTextView
    private lateinit var setGoalButton: Button
    /**
     * These defaults are 300, 600 and 900 seconds (60 * 5 = 300). bindPageData replaces them with
     * the seconds of the page's goals.
     */
    private var goalOneSeconds = 60 * 5
    private var goalTwoSeconds = 60 * 10
    private var goalThreeSeconds = 60 * 15
    private var cache: HashMap<Any, Any>? = null
    private lateinit var content: View
    private lateinit var skipTextView: TextView

    /**
     * Unchecks all three options and enables the button, so each click listener can then check
     * only its own option. This also lifts the disabled state that onCreateView sets when no goal
     * is chosen.
     */
    private fun resetGoalViews() {
        textGoalOne.isChecked = false
        textGoalTwo.isChecked = false
        textGoalThree.isChecked = false
        setGoalButton.alpha = 1.0f
        setGoalButton.isEnabled = true
    }

    /**
     * Needs the views from onCreateView, so it is only called from onActivityCreated. Indices 0 to
     * 2 are read without a size check, so a goals list with fewer than three entries throws. The
     * options are applied in order, so if several are marked selected, the last checked one sets
     * viewModel.goalSeconds. If none is selected, the button stays as onCreateView left it.
     */
    private fun bindPageData() {
        val arguments = this.arguments

        if (arguments != null) {
            pageData = arguments.getParcelable<PageData>("arg_flow_data")
        }

        if (pageData != null) {
            pageData?.apply {
                goals?.let { goals ->
                    textGoalOne.text = goals[0].text
                    textGoalOne.isChecked = goals[0].isSelected
                    goalOneSeconds = goals[0].seconds
                    if (textGoalOne.isChecked) {
                        viewModel.goalSeconds = goalOneSeconds
                    }
                    textGoalTwo.text = goals[1].text
                    textGoalTwo.isChecked = goals[1].isSelected
                    goalTwoSeconds = goals[1].seconds
                    if (textGoalTwo.isChecked) {
                        viewModel.goalSeconds = goalTwoSeconds
                    }
                    textGoalThree.text = goals[2].text
                    textGoalThree.isChecked = goals[2].isSelected
                    goalThreeSeconds = goals[2].seconds
                    if (textGoalThree.isChecked) {
                        viewModel.goalSeconds = goalThreeSeconds
                    }
                    if (textGoalOne.isChecked || textGoalTwo.isChecked || textGoalThree.isChecked) {
                        setGoalButton.alpha = 1.0f
                        setGoalButton.isEnabled = true
                    }
                }
                // Each text is replaced only when the page supplies it; otherwise the layout text
                // stays.
                skipBtnText?.let { skipTextView.text = it }
                doneBtnText?.let { setGoalButton.text = it }
                // Inside apply, title refers to the PageData property, so the fragment's view has
                // to be named with this@SetLearnGoalFragment.
                title?.let { this@SetLearnGoalFragment.title.text = it }
                subTitle?.let { this@SetLearnGoalFragment.subTitle.text = it }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The value passed to authCache.update depends only on whether OnboardingV4 is available
        // for the session.
        val cacheKey = if (app.userSession.isFeatureAvailable(Feature.OnboardingV4)) {
            27
        } else {
            25
        }
        App.getInstance().authCache.update(cacheKey)
        val arguments = this.arguments

        if (arguments != null) {
            onboardingFlow = arguments.getBoolean("arg_onboarding_flow", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This runs again after each detach and attach in onConfigurationChanged, so every view
        // reference and listener is rebound to the new view.
        val view = inflater.inflate(R.layout.fragment_set_learn_goal_1, container, false)
        content = view.findViewById(R.id.content)
        title = view.findViewById(R.id.goal_text_title)
        subTitle = view.findViewById(R.id.goal_text_description)
        loadingView = view.findViewById(R.id.loading_view)
        skipTextView = view.findViewById(R.id.skip_text_view)
        setGoalButton = view.findViewById(R.id.button_set_goal)
        textGoalOne = view.findViewById(R.id.text_goal_one)
        textGoalTwo = view.findViewById(R.id.text_goal_two)
        textGoalThree = view.findViewById(R.id.text_goal_three)

        loadingView.setErrorRes(R.string.error_unknown_text)
        loadingView.setLoadingRes(R.string.loading)
        // In onboarding the retry hides the error by returning the loader to mode 0, the value the
        // Success branch also uses, and shows the form again so the user can choose again.
        // Otherwise it resends the current goalSeconds.
        loadingView.setOnRetryListener {
            if (onboardingFlow) {
                loadingView.mode = 0
                content.visibility = View.VISIBLE
            } else {
                viewModel.submitGoal()
            }
        }

        // Each option stores its own seconds in the view model, so a later submit sends the last
        // option tapped.
        textGoalOne.setOnClickListener {
            resetGoalViews()
            viewModel.goalSeconds = goalOneSeconds
            textGoalOne.isChecked = true
        }
        textGoalTwo.setOnClickListener {
            resetGoalViews()
            viewModel.goalSeconds = goalTwoSeconds
            textGoalTwo.isChecked = true
        }
        textGoalThree.setOnClickListener {
            resetGoalViews()
            viewModel.goalSeconds = goalThreeSeconds
            textGoalThree.isChecked = true
        }

        //if goal is zero then it means no goal was set so disable the next button by default
        if (viewModel.goalSeconds == 0) {
            // The view model outlives the rebuilt view, so a goal chosen before a rotation keeps
            // the button enabled afterwards.
            setGoalButton.isEnabled = false
            setGoalButton.alpha = 0.5f
        }

        // Skip never submits a goal: in onboarding it moves on to the next page, otherwise it
        // clears the back stack.
        skipTextView.setOnClickListener { if (onboardingFlow) {
            // Show the next page
            onboardingFlowBehavior.showNextPage()
        } else {
            clearBackStack()
        } }

        setGoalButton.setOnClickListener {
           viewModel.submitGoal()
        }

        loadingView.applyColors()
        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Detaching and attaching the fragment destroys its view and builds it again through
        // onCreateView, picking up resources for the new orientation. fragmentManager!! throws
        // when the fragment is not attached; the catch only prints that exception.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // rebuild the fragment through a new transaction
            try {
                val transaction = fragmentManager!!.beginTransaction()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    transaction.setReorderingAllowed(false)
                }
                transaction.detach(this)
                transaction.attach(this)
                transaction.commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loading and Error hide the form behind the loading view with modes 1 and 2. Success
        // returns to mode 0 and then leaves the screen in the same way as skip.
        viewModel.result.observe(viewLifecycleOwner, object : Observer<Result<Unit, NetworkError>> {
            override fun onChanged(result: Result<Unit, NetworkError>) {
                when(result) {
                    is Result.Loading -> {
                        loadingView.mode = 1
                        content.visibility = View.GONE
                    }
                    is Result.Error -> {
                        loadingView.mode = 2
                        content.visibility = View.GONE
                    }
                    is Result.Success -> {
                        loadingView.mode = 0
                        if (onboardingFlow) {
                            // Show the next page
                            onboardingFlowBehavior.showNextPage()
                        } else {
                            clearBackStack()
                        }
                    }
                }
            }
        })

        // Page data is bound only here, so outside onboarding, or when there are no onboarding
        // pages, the layout's own texts and default seconds are used.
        if (onboardingFlow && onboardingFlowBehavior.hasOnboardingPages()) {

            onboardingFlowBehavior.navigationEvents.observe(viewLifecycleOwner, object : Observer<OnboardingDynamicFlowResult>{
                override fun onChanged(navigationResult: OnboardingDynamicFlowResult) {
                    // Each navigation event opens its destination with its bundle and then
                    // finishes the main activity.
                    navigateToPageWithBundle(navigationResult.destination, navigationResult.bundle)

                    // Finish the current activity
                    mainActivity.finish()
                }
            })
            bindPageData()
        }
    }

    override fun onBackPressed(): Boolean {
        // Returning true consumes the back press, so the user cannot go back during onboarding.
        return if(onboardingFlow) {
            true
        }else{
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, not only on the first one.
        app.settings.setLearnGoalShown(true)
    }

    override fun isBlockingNavigation(): Boolean {
        // Navigation is blocked on phones and allowed on tablets.
        return !app.isTabletDevice
    }

    override fun isInteractive(): Boolean {
        return false
    }

    override fun shouldShowToolbar(): Boolean {
        return false
    }

    override fun allowsSkip(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }
}
