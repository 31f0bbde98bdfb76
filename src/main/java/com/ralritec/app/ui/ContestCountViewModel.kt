/*
 * Holds the count of unseen contests and a stream of impression strings for observers to read. On
 * creation it registers a callback with HeaderInterceptorHandler, and that callback forwards each
 * value to the one-shot impressions event. It uses postValue, so the callback may run off the main
 * thread. fetchUnseenContestCount asks the web service for the count. setUnseenCount lets callers
 * overwrite it directly.
 */
package com.ralritec.app.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.courses.SingleLiveEvent
import com.android.volley.Response
import com.ralritec.app.App
import com.ralritec.core.web.GetNotificationsResult
import com.ralritec.core.web.HeaderInterceptorHandler
import com.ralritec.core.web.ParamMap

class ContestCountViewModel : ViewModel() {

    private val _impressions = SingleLiveEvent<String>()
    private val _unseenCount = MutableLiveData<Int>()

    val refreshEvents: SingleLiveEvent<Unit> = SingleLiveEvent()
    val impressions: LiveData<String> = _impressions
    val unseenCount: LiveData<Int> = _unseenCount

    init {
        HeaderInterceptorHandler.addProCallback { impressions ->
            _impressions.postValue(impressions)
        }
    }

    fun fetchUnseenContestCount() {
        App.getInstance().webService.request(
            GetNotificationsResult::class.java,
            "Challenge/GetUnseenContestCount",
            ParamMap.create(),
            object : Response.Listener<GetNotificationsResult> {
                override fun onResponse(result: GetNotificationsResult) {
                    if (result.isSuccessful) {
                        // A failed response leaves the previous count unchanged.
                        _unseenCount.value = result.count
                    }
                }
            })
    }

    fun setUnseenCount(count: Int) {
        _unseenCount.value = count
    }

}
