/*
 * Declares the Retrofit GET that fetches Experiments for a device id; when Kotlin callers omit
 * platform and language, the call sends "2" and "en".
 */
package com.ralritec.app.data.remote.api

import com.ralritec.core.models.experiment.Experiments
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ExperimentsApiService {
    @GET("api/flows/experiment-data")
    fun getDynamicFlowConfig(
        @Query("platform") platform: String = "2",
        @Query("deviceId") deviceId: String,
        @Query("language") language: String = "en"
    ): Call<Experiments>
}
