/*
 * Queues tracked actions in app settings and uploads them in batches through the web service on a
 * repeating 30-second Handler loop. trackAction and the success handler both lock the manager, so
 * appends cannot interleave with the clear-and-restore step. uploadNow starts the loop and
 * cancelScheduledUpload removes every pending callback to stop it.
 */
package com.ralritec.app.chips

import android.os.Handler
import app.courses.AppSettings
import app.bundle.DateUtils as DateTimeUtils
import com.android.volley.Response
import com.ralritec.core.models.TrackedAction
import com.ralritec.core.web.ParamMap
import com.ralritec.core.web.ServiceResult
import com.ralritec.core.web.WebService

class TrackingManager(
    private val webService: WebService,
    private val settingsManager: AppSettings,
)
{
    private val handler: Handler = Handler()

    private fun uploadTrackedActions() {
        // Rescheduling happens first, so the loop keeps running even when there is nothing to send
        // or no network.
        handler.postDelayed({ uploadTrackedActions() }, 30 * 1000L)
        val actions = settingsManager.getTrackedActions()
        if (actions != null && !actions.isEmpty() && webService.isNetworkAvailable) {
            val sentCount = actions.size
            webService.request(ServiceResult::class.java, "AddTrackingData", ParamMap.create().add("actions", actions), Response.Listener<ServiceResult> { result ->
                if (result.isSuccessful()) {
                    // Cleared only on success; after a failure the stored actions stay and are
                    // sent again on the next tick. Actions tracked while the request was in
                    // flight are kept.
                    synchronized (this@TrackingManager) {
                        // Example: 5 actions are sent, 2 are added meanwhile and 7 are stored;
                        // dropping 5 keeps the 2 newer ones.
                        val remaining = settingsManager.getTrackedActions()?.drop(sentCount)
                        settingsManager.clearTrackedActions()
                        remaining?.forEach { settingsManager.addTrackedAction(it) }
                    }
                }
            })
        }
    }

    fun trackAction(action: String) {
        synchronized (this@TrackingManager) {
            val now = DateTimeUtils.getCurrentDate()
            settingsManager.addTrackedAction(TrackedAction(now, action))
        }
    }

    fun uploadNow() {
        uploadTrackedActions()
    }

    fun cancelScheduledUpload() {
        handler.removeCallbacksAndMessages(null)
    }
}
