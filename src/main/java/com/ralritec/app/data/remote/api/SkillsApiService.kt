/*
 * Declares the Retrofit calls for skills: a user's skills up to a count, suggestions, replacing
 * the whole list with one PUT body, adding one skill at a position, and a paged skill search.
 */
package com.ralritec.app.data.remote.api

import com.ralritec.app.data.remote.model.request.SkillRequest
import com.ralritec.core.models.Skill
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface SkillsApiService {
    @GET("user")
    fun getUserSkills(@Query("userid") userId: Int, @Query("count") count: Int): Call<List<Skill>>

    @GET("user/suggestions")
    fun getSkillSuggestions(): Call<List<Skill?>>

    @PUT("user")
    fun updateAllSkills(@Body items: List<SkillRequest?>?): Call<Void>

    @POST("user")
    fun addSkill(@Body item: SkillRequest?, @Query("position") position: Int): Call<Void>

    /**
     * A null excluded value leaves excludeIds out of the query.
     */
    @GET(" ")
    fun searchSkills(
        @Query("searchterm") term: String,
        @Query("excludeIds") excluded: String?,
        @Query("index") from: Int,
        @Query("count") count: Int
    ): Call<List<Skill?>>
}
