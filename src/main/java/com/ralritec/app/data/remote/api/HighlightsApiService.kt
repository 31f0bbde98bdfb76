/*
 * Declares one Retrofit GET against the service base URL itself, with the user id sent as a query
 * parameter.
 */
package com.ralritec.app.data.remote.api

import com.ralritec.core.models.profile.Highlights
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface HighlightsApiService {

    @GET(".")
    fun getHighlights(@Query("userId") userId: Int): Call<Highlights>

}
