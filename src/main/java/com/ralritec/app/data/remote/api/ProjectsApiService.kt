/*
 * Declares the Retrofit calls for projects. These are visible projects as details or a paged list,
 * hidden projects as a paged list, one project by id, changing visibility, a sync request, and
 * creating or updating a project from a ProjectRequest. The getters fix format and visibility in
 * the annotation, and Retrofit appends the @Query values after them.
 */
package com.ralritec.app.data.remote.api

import com.ralritec.app.data.remote.model.request.ProjectRequest
import com.ralritec.app.data.remote.model.request.ProjectVisibilityRequest
import com.ralritec.core.models.profile.Project
import com.ralritec.core.web.profile.ListResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ProjectsApiService {

    /**
     * For example, userid 5 and type "a" produce
     * "?format=details&visibility=visible&userId=5&type=a".
     */
    @GET("?format=details&visibility=visible")
    fun getVisibleProjectsAsDetails(
        @Query("userId") userid: Int,
        @Query("type") type: String
    ): Call<ListResponse<Project>>

    @GET("?format=list&visibility=visible")
    fun getVisibleProjectsAsList(
        @Query("query") term: String,
        @Query("userId") userid: Int,
        @Query("index") from: Int,
        @Query("count") to: Int,
        @Query("type") type: String,
        @Query("projectType") projectType: String
    ): Call<List<Project>>


    /**
     * Takes the same parameters as the visible list; only the fixed visibility value differs, and
     * to is sent as count.
     */
    @GET("?format=list&visibility=hidden")
    fun getHiddenProjectsAsList(
        @Query("query") term: String,
        @Query("userId") userid: Int,
        @Query("index") from: Int,
        @Query("count") to: Int,
        @Query("type") type: String,
        @Query("projectType") projectType: String
    ): Call<List<Project>>


    @GET("{id}")
    fun getProject(
        @Path("id") id: Int
    ): Call<Project>


    /**
     * Here id is a String query value, unlike the Int path segment used by getProject and
     * updateProject.
     */
    @PATCH(".")
    fun updateProjectVisibility(
        @Body request: ProjectVisibilityRequest,
        @Query("id") id: String
    ): Call<Unit>

    @POST("sync")
    fun syncGithub(): Call<Void>

    @POST(".")
    fun createProject(@Body request: ProjectRequest): Call<Unit>

    @PATCH("{id}")
    fun updateProject(
        @Path("id") id: Int,
        @Body request: ProjectRequest
    ): Call<Unit>
}
