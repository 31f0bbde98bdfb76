/*
 * Declares Retrofit calls for job posts: a paged, searchable list of active jobs, one post by id,
 * applying to a post, and checking whether applying is allowed.
 */
package com.ralritec.app.data.remote.api

import com.ralritec.app.data.remote.model.response.CanApplyResponse
import com.ralritec.core.models.JobCandidate
import com.ralritec.core.models.JobPost
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface JobsApiService {

    /**
     * Retrofit leaves out any query parameter whose value is null, so a null userId or isApplied
     * is not sent.
     */
    @GET("active")
    fun getActiveJobs(
        @Query("userId") userid: Int?,
        @Query("index") index: Int,
        @Query("count") count: Int,
        @Query("query") query: String,
        @Query("isApplied") isApplied: Boolean?
    ): Call<List<JobPost>>

    @GET("{id}")
    fun getItemJobPost(
        @Path("id") id: Int
    ): Call<JobPost>

    @POST("{id}/apply")
    fun applyToJob(
        @Path("id") id: Int
    ): Call<JobCandidate>

    @POST("{id}/canapply")
    fun canApplyToJob(
        @Path("id") id: Int
    ): Call<CanApplyResponse>

}
