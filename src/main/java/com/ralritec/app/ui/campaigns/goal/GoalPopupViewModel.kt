/*
 * Fetches a popup through the "GetPopup" request for the "2020-goal" location and exposes its
 * state through the single popup LiveData: Loading first, then Success or Error. showPoll can
 * later overwrite that state with a poll supplied by the caller.
 */
package com.ralritec.app.ui.campaigns.goal

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.Response
import com.ralritec.app.App
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.PollGoalPopup
import com.ralritec.core.models.Result
import com.ralritec.core.web.ParamMap
import com.ralritec.core.web.PopupResult

class GoalPopupViewModel : ViewModel() {

    val popup = MutableLiveData<Result<PollGoalPopup, NetworkError>>()

    fun loadPopup() {
        popup.setValue(Result.Loading)
        App.getInstance().webService.request(PopupResult::class.java, "GetPopup",
                ParamMap.create()
                        .add("location", "2020-goal"),
                object : Response.Listener<PopupResult> {
                    override fun onResponse(response: PopupResult) {
                        if (response.isSuccessful) {
                            // The safe cast turns a popup of any other type into Success(null), so
                            // observers must accept a null payload.
                            popup.setValue(Result.Success(response.popup as? PollGoalPopup))
                        } else {
                            // An unsuccessful response passes no detail on; it always maps to
                            // Undefined(0).
                            popup.setValue(Result.Error(NetworkError.Undefined(0)))
                        }
                    }
                })
    }

    fun showPoll(poll: PollGoalPopup) {
        popup.setValue(Result.Success(poll))
    }
}
