/*
 * Loads one problem from the judge API, with or without details depending on the constructor flag,
 * and exposes it through LiveData. loadProblem posts every result safeApiCall delivers unchanged.
 * getProblem and hasSolvedLanguages read the latest posted value. getProblem assumes hasProblem()
 * is true, because it casts and unwraps without checks.
 */
package com.ralritec.app.ui.judge

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.app.ui.judge.data.Problem
import com.ralritec.app.ui.judge.service.JudgeApiService
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result

class ProblemViewModel(private val problemId: Int, private val includeDetails: Boolean) : ViewModel() {

    private val apiService =
            RetroApiBuilder.getClient("https://api.learnapp.example/v2/judge/judge/", true)
                    .create(JudgeApiService::class.java)

    private val resultsLiveData = MutableLiveData<Result<Problem, NetworkError>>()

    fun getResults(): LiveData<Result<Problem, NetworkError>> = resultsLiveData

    fun hasSolvedLanguages(): Boolean {
        // hasProblem is checked first, so getProblem is only reached after a Success. A null or
        // empty solved list gives false.
        return hasProblem() && getProblem().solvedLanguages != null && getProblem().solvedLanguages!!.isNotEmpty()
    }

    fun hasProblem() = resultsLiveData.value is Result.Success<*>

    fun loadProblem() {
        apiService.getProblem(problemId, includeDetails).safeApiCall {
            resultsLiveData.value = it
        }
    }

    fun getProblem(): Problem {
        return (resultsLiveData.value as Result.Success<Problem>).data!!
    }

    /**
     * Carries the constructor arguments, which NewInstanceFactory cannot supply; modelClass is
     * ignored.
     */
    internal class ProblemViewModelFactory(private val problemId: Int, private val includeDetails: Boolean) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProblemViewModel(problemId, includeDetails) as T
        }
    }
}
