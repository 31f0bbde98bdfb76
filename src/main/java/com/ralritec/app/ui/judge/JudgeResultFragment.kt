/*
 * Shows the outcome of judging the user's code against a problem's test cases. Each time the
 * fragment becomes visible, runTestCases asks the parent's CodeProvider for the current BuildCode
 * and hands it to the view model. The view model's result stream, observed once the activity is
 * created, feeds renderResult, which switches the loading view, the test-case list and the success
 * or failure layouts between loading, error and success. The parent fragment supplies the code,
 * receives the solved callback and must be a JudgeTabFragment. An orientation change rebuilds the
 * view by detaching and re-attaching this fragment.
 */
package com.ralritec.app.ui.judge

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.base.TabFragment
import com.ralritec.app.ui.judge.data.BuildCode
import com.ralritec.app.ui.judge.data.TestCaseUiModel
import com.ralritec.app.views.loading.LoadingView
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result

class JudgeResultFragment: AppFragment() {

    interface CodeProvider {
        fun getBuildCode(): BuildCode?
    }

    interface OnProblemSolvedListener {
        fun onProblemSolved(problemId: Int, language: String)
    }

    private var _viewCache: HashMap<Int, View>? = null

    /**
     * Stays null when the parent does not implement CodeProvider, and runTestCases then does
     * nothing.
     */
    private var codeProvider: CodeProvider? = null

    /**
     * Assigned only when the parent implements the interface; it must be set before a passing
     * result arrives, because reading an unassigned lateinit throws.
     */
    private lateinit var problemSolvedListener: OnProblemSolvedListener
    private val viewModel: JudgeResultViewModel by viewModels { JudgeResultViewModel.JudgeResultViewModelFactory() }
    private lateinit var loadingView: LoadingView
    private lateinit var resultTextView: TextView
    private lateinit var earnedXpTextView: TextView
    private lateinit var backButton: Button
    private lateinit var rootView: View
    private lateinit var successLayout: View
    private lateinit var failureLayout: View
    private lateinit var resultRecyclerView: RecyclerView
    private lateinit var adapter: TestCaseAdapter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with the view lifecycle owner ties delivery to the current view, so
        // renderResult only touches views set in onCreateView, and a rebuilt view receives the
        // latest result again.
        viewModel.getResults().observe(viewLifecycleOwner, Observer { result ->
            renderResult(result)
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Both callbacks are resolved from the parent fragment, not the hosting activity.
        if (parentFragment is CodeProvider) {
            codeProvider = parentFragment as CodeProvider
        }
        if (parentFragment is OnProblemSolvedListener) {
            problemSolvedListener = parentFragment as OnProblemSolvedListener
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val currentOrientation = newConfig.orientation
        // Other orientation values, such as undefined, leave the current layout in place.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE
            || currentOrientation == Configuration.ORIENTATION_PORTRAIT
        ) {
            try {
                // Detach and re-attach so the layout is inflated again for the new orientation
                val fragTransaction = fragmentManager!!.beginTransaction()
                if (Build.VERSION.SDK_INT >= 26) {
                    // With reordering disabled, the detach and attach pair runs as written instead
                    // of being merged away, so the view is actually recreated.
                    fragTransaction.setReorderingAllowed(false)
                }
                fragTransaction.detach(this)
                fragTransaction.attach(this)
                fragTransaction.commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_judge_result, container, false)

        loadingView = rootView.findViewById(R.id.loading_view)
        loadingView.setLoadingRes(R.string.judge_running_test_cases)
        loadingView.setErrorRes(R.string.error_unknown_text)
        // Starts in mode 0, the same mode renderResult sets once a successful result arrives.
        loadingView.setMode(0)
        // Retrying from the error state starts a new build with the provider's current code.
        loadingView.setOnRetryListener(Runnable { this.runTestCases() })

        resultRecyclerView = rootView.findViewById(R.id.judge_result_recycler_view)
        resultRecyclerView.layoutManager = LinearLayoutManager(context)
        adapter = TestCaseAdapter()
        resultRecyclerView.adapter = adapter

        resultTextView = rootView.findViewById(R.id.test_cases_result_text)
        earnedXpTextView = rootView.findViewById(R.id.earned_xp_text)
        backButton = rootView.findViewById(R.id.back_button)
        backButton.setOnClickListener {
            val parent = parentFragment as? TabFragment
            parent?.selectTab(1)
        }
        successLayout = rootView.findViewById(R.id.problem_test_success_layout)
        failureLayout = rootView.findViewById(R.id.problem_test_fail_layout)

        // Casts the parent without a check, so a parent that is not a JudgeTabFragment throws
        // here.
        showInParentTab()
        return rootView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Runs on every switch to visible, so returning to this tab judges the code again.
        if (isVisibleToUser) {
            runTestCases()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    fun clearViewCache() {
        _viewCache?.clear()
    }

    fun showInParentTab() {
        val parent = parentFragment as JudgeTabFragment
        parent.setupProSuggestion(rootView, true)
    }

    fun runTestCases() {
        codeProvider?.let {
            // A null BuildCode from the provider is passed through unchanged.
            viewModel.runBuild(it.getBuildCode())
        }
    }

    private fun renderResult(result: Result<List<TestCaseUiModel>, NetworkError>) {
        when(result) {
            is Result.Success -> {
                // A success without data is ignored and the previous state stays on screen.
                val data = result.data ?: return

                loadingView.setMode(0)
                adapter.setTestCases(data)
                resultTextView.visibility = View.VISIBLE

                val failedCount = viewModel.failedTestCount
                val buildCode = viewModel.buildCode

                // Solved is reported only when nothing failed and the view model holds the judged
                // code, e.g. 0 failures for a problem id and language.
                if (failedCount == 0 && buildCode != null) {
                    problemSolvedListener.onProblemSolved(buildCode.problemId, buildCode.language)
                }

                // Exactly one of the two layouts is visible: with 2 of 5 cases failing, the
                // failure layout shows and the success layout is gone.
                successLayout.visibility = if (failedCount == 0) View.VISIBLE else View.GONE
                failureLayout.visibility = if (failedCount > 0) View.VISIBLE else View.GONE

                if (failedCount > 0) {
                    // The message is formatted with the failed count and the total case count,
                    // e.g. 2 and 5, then parsed as HTML for its markup.
                    resultTextView.text = Html.fromHtml(getString(
                        R.string.judge_result_failed_message, failedCount, data.size))
                } else if (viewModel.earnedXp > 0) {
                    earnedXpTextView.visibility = View.VISIBLE
                    earnedXpTextView.text = getString(R.string.judge_reward_xp, viewModel.earnedXp)
                } else {
                    earnedXpTextView.visibility = View.GONE
                }
            }
            is Result.Error -> {
                // Mode 2 on error; retrying goes through the listener set in onCreateView.
                loadingView.setMode(2)
                failureLayout.visibility = View.GONE
                successLayout.visibility = View.GONE
            }
            is Result.Loading -> {
                loadingView.setMode(1)
                // Clears the previous run's cases so stale results are not shown while a new build
                // is pending.
                adapter.setTestCases(emptyList())
                failureLayout.visibility = View.GONE
                successLayout.visibility = View.GONE
            }
        }
    }

}
