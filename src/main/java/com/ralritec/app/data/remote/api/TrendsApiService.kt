/*
 * Declares two paged Retrofit searches: one for discussions, returning Post, and one for projects,
 * returning Code. Both send the term, an Int filter, index, count and profileId, and the project
 * search also sends a language. Both result lists may hold null entries.
 */
package com.ralritec.app.data.remote.api

import com.ralritec.core.models.Code
import com.ralritec.core.models.Post
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface TrendsApiService {
    @GET("discussions/search")
    fun getDiscussions(
        @Query("query") term: String,
        @Query("filter") type: Int,
        @Query("index") from: Int,
        @Query("count") count: Int,
        @Query("profileId") profileId: Int
    ): Call<List<Post?>>

    @GET("projects/search")
    fun getProjects(
        @Query("query") term: String,
        @Query("filter") type: Int,
        @Query("language") language: String,
        @Query("index") from: Int,
        @Query("count") count: Int,
        @Query("profileId") profileId: Int
    ): Call<List<Code?>>
}
