/*
 * Declares the Retrofit endpoints of the judge service: reading a problem or a module's task,
 * building submitted code into a test result, fetching language templates, reading and saving
 * drafts, and two paged problem lists. Retrofit turns each method into a Call that the caller must
 * enqueue or execute.
 */
package com.ralritec.app.ui.judge.service

import com.ralritec.app.ui.judge.data.BuildCode
import com.ralritec.app.ui.judge.data.Code
import com.ralritec.app.ui.judge.data.JudgeTestResult
import com.ralritec.app.ui.judge.data.ModuleProblem
import com.ralritec.app.ui.judge.data.Problem
import com.ralritec.app.ui.judge.data.ProblemItem
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface JudgeApiService {
    /**
     * The showTestData argument is sent as the showContent query parameter.
     */
    @GET("problem/{id}")
    fun getProblem(@Path("id") id: Int, @Query("showContent") showTestData: Boolean): Call<Problem>

    @POST("build")
    fun build(@Body params: BuildCode): Call<JudgeTestResult>

    /**
     * Shares the name getProblem with the endpoint above, so a call with a single Int argument
     * resolves to this task lookup by module id.
     */
    @GET("task/{moduleId}")
    fun getProblem(@Path("moduleId") moduleId: Int): Call<ModuleProblem>

    @GET("template")
    fun getTemplate(@Query("problemId") problemId: Int, @Query("language") language: String): Call<Code>

    @GET("solution")
    fun getDraft(@Query("problemId") problemId: Int, @Query("language") language: String): Call<Code>

    @POST("solution")
    fun saveDraft(@Body code: Code): Call<Void?>

    /**
     * The limit argument is sent as count, and both paged lists may return a null body.
     */
    @GET("problems/user/{userId}")
    fun getSolutions(
        @Path("userId") userId: Int,
        @Query("status") status: String,
        @Query("index") index: Int,
        @Query("count") limit: Int
    ): Call<ProblemItem?>

    @GET("problems")
    fun getProblems(
        @Query("language") language: String,
        @Query("difficulty") difficultyType: String,
        @Query("status") status: String,
        @Query("query") query: String,
        @Query("index") index: Int,
        @Query("count") limit: Int
    ): Call<ProblemItem?>
}
