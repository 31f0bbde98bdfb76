/*
 * Holds the chosen goal and sends it to the "SetLearnGoal" service request as goalInSeconds. The
 * outcome is published through result as Loading, then Success or Error.
 */
package com.ralritec.app.ui.experiment.learngoal

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import com.android.volley.Response
import com.ralritec.app.App
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.web.ParamMap
import com.ralritec.core.web.ServiceResult

class SetLearnGoalViewModel : ViewModel() {
    private val resultLiveData = MutableLiveData<Result<Unit, NetworkError>>()
    /**
     * Zero means that no goal has been chosen; the fragment disables its submit button in that
     * case.
     */
    var goalSeconds: Int = 0

    val result: LiveData<Result<Unit, NetworkError>>
        get() = resultLiveData

    /**
     * Loading is set before the request is sent so observers can hide the form at once. On a
     * successful response, Success is published and the same goalSeconds is saved in settings. Any
     * other response becomes Error with NetworkError.Undefined(0).
     */
    fun submitGoal() {
        resultLiveData.setValue(Result.Loading)
        App.getInstance().webService.request(
            ServiceResult::class.java,
            "SetLearnGoal",
            ParamMap.create().add("goalInSeconds", goalSeconds),
            object : Response.Listener<ServiceResult> {
                override fun onResponse(result: ServiceResult) {
                    if (result.isSuccessful) {
                        resultLiveData.setValue(Result.Success())
                        val settings = App.getInstance().settings
                        settings.setLearnGoal(goalSeconds)
                    } else {
                        resultLiveData.setValue(Result.Error(NetworkError.Undefined(0)))
                    }
                }
            })
    }
}
