package com.ralritec.app.ui.common.widgets

import androidx.appcompat.app.AppCompatActivity
import app.courses.ConnectionLiveData
import androidx.lifecycle.Observer
import com.ralritec.core.models.ConnectionModel
import com.ralritec.core.web.ParamMap
import com.ralritec.core.web.ServiceResult
import com.ralritec.core.web.WebService

/**
 * Sends requests (e.g. AddPageImpression) to the backend through [WebService]. If the network is
 * currently down, defers the request until connectivity returns by observing [ConnectionLiveData]
 * on the hosting activity.
 */
class EventReporter(private val webService: WebService, private val activity: AppCompatActivity) {

    /**
     * Sends at once when the network is up. Otherwise each call builds its own ConnectionLiveData
     * bound to the activity, so a pending request is dropped if the activity is destroyed before
     * connectivity returns.
     */
    private fun sendRequest(endpoint: String, params: ParamMap) {
        if (webService.isNetworkAvailable) {
            webService.request(ServiceResult::class.java, endpoint, params, null)
        } else {
            // Wait for connectivity, then fire once. removeObserver(this) inside the callback prevents the
            // observer firing again if the connection toggles further down the line.
            val netLiveData = ConnectionLiveData(activity)
            netLiveData.observe(activity, object : Observer<ConnectionModel?> {
                override fun onChanged(connectionModel: ConnectionModel?) {
                    // Null connection models and disconnected states are ignored, so the observer
                    // stays registered until a connected model arrives.
                    connectionModel?.let {
                        if (it.isConnected) {
                            netLiveData.removeObserver(this)
                            webService.request(ServiceResult::class.java, endpoint, params, null)
                        }
                    }
                }
            })
        }
    }

    fun sendWithIntParam(endpoint: String, key: String, value: Int) {
        val params = ParamMap.create().add(key, value)
        sendRequest(endpoint, params)
    }

    fun sendPageImpression(pageId: String?) {
        // Null or blank page ids send nothing.
        if (!pageId.isNullOrBlank()) {
            val params = ParamMap.create().add("page", pageId)
            sendRequest("AddPageImpression", params)
        }
    }
}
