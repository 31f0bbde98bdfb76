/*
 * Caches the feature keys returned by the GetAvailableFeatures request in storage and answers
 * availability checks from that cache, so a check reflects the last successful fetch rather than
 * making a live call.
 */
package com.ralritec.app.chips

import app.courses.StorageHelper
import com.android.volley.Response
import com.ralritec.core.web.GetAvailableFeaturesResult
import com.ralritec.core.web.WebService

class FeatureManager(
    private val webService: WebService,
    private val storageService: StorageHelper
) {

    fun fetchAvailableFeatures(callback: (() -> Unit)?) {
        webService.request(GetAvailableFeaturesResult::class.java, "GetAvailableFeatures", null, Response.Listener<GetAvailableFeaturesResult> { result ->
            if (result.isSuccessful()) {
                val features = result.features
                if (features != null) {
                    storageService.setStringSet("available_features", features.toSet())
                }
            }
            // The callback runs whether or not the request succeeded, so callers cannot tell from
            // it whether the cache was updated.
            callback?.invoke()
        })
    }

    fun isFeatureAvailable(feature: Feature): Boolean {
        val storedFeatures = storageService.getStringSet2("available_features")
        return storedFeatures.contains(feature.key)
    }
}
