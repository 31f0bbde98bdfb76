/*
 * Loads a module's judge problem and publishes the outcome, success or network error, through the
 * one-shot results event.
 */
package com.ralritec.app.ui.learn

import androidx.lifecycle.ViewModel
import app.courses.SingleLiveEvent
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.app.ui.judge.data.ModuleProblem
import com.ralritec.app.ui.judge.service.JudgeApiService
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result

class JudgeViewModel : ViewModel() {

    /**
     * The client is created with the ViewModel and kept for its lifetime.
     */
    private val judgeApi: JudgeApiService = RetroApiBuilder
        .getClient("https://api2.codeschool.example/v2/judge/judge/", true)
        .create(JudgeApiService::class.java)

    val results = SingleLiveEvent<Result<ModuleProblem, NetworkError>>()

    fun fetchProblem(moduleId: Int) {
        // Uses the single-argument getProblem overload, which reads the task of the given module.
        safeApiCall(judgeApi.getProblem(moduleId)) {
            results.value = it
        }
    }
}
