/*
 * Builds submitted code on the judge API and publishes the per-test-case results through LiveData.
 * The earned XP, the status code and the last code sent stay in public fields. runBuild skips a
 * request for code equal to the previous buildCode unless the last outcome was an error or a time
 * or memory limit status. When a request does run, its Loading, Success and Error states are
 * mapped onto resultsLiveData, and a Success converts the response into TestCaseUiModel items.
 */
package com.ralritec.app.ui.judge

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.app.ui.judge.data.BuildCode
import com.ralritec.app.ui.judge.data.TestCaseUiModel
import com.ralritec.app.ui.judge.service.JudgeApiService
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result

class JudgeResultViewModel : ViewModel() {
    var earnedXp: Int = 0
    var statusCode: String = "None"
    var buildCode: BuildCode? = null
    private val resultsLiveData = MutableLiveData<Result<List<TestCaseUiModel>, NetworkError>>()

    private val apiService =
        RetroApiBuilder.getClient("https://api.learnapp.example/v2/judge/judge/", true)
            .create(JudgeApiService::class.java)

    fun getResults(): LiveData<Result<List<TestCaseUiModel>, NetworkError>> {
        return resultsLiveData
    }

    /**
     * The cast assumes the current value is a Success. Reading this while the value is Loading,
     * Error or unset throws. A Success with null data counts as 0 failures.
     */
    val failedTestCount: Int
        get() {
            val result = resultsLiveData.value as Result.Success<List<TestCaseUiModel>>
            return result.data?.count { !it.testCase.isCorrect } ?: 0
        }

    fun runBuild(buildCode: BuildCode?) {
        // The same code is built again only after an error or a time/memory limit failure
        if (buildCode != null && (buildCode != this.buildCode || resultsLiveData.value is Result.Error || "TimeLimitError".equals(this.statusCode, ignoreCase = true) || "MemoryLimitError".equals(this.statusCode, ignoreCase = true))) {
            // Stored before the request returns, so a second call with the same code while this
            // one is pending is skipped, unless the earlier outcome allows a retry.
            this.buildCode = buildCode
            apiService.build(buildCode).safeApiCall { response ->
                when (response) {

                    is Result.Loading -> resultsLiveData.value = Result.Loading

                    is Result.Success -> {
                        earnedXp = response.data?.earnedXp ?: 0
                        statusCode = response.data?.statusCode ?: "None"
                        val data = response.data?.toListOfTestCaseUiModel()

                        // The first item is expanded only when at least one test failed. For
                        // results [pass, fail], item 0, the passing one, is the one expanded.
                        if (!data.isNullOrEmpty() && data.any { !it.testCase.isCorrect }) {
                            data[0].expanded = true
                        }
                        resultsLiveData.value = Result.Success(data)
                    }

                    is Result.Error -> {
                        resultsLiveData.value = Result.Error(response.error)
                    }
                }
            }
        }
    }

    internal class JudgeResultViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create (modelClass: Class<T>): T {
            return JudgeResultViewModel() as T
        }
    }
}
