/*
 * Declares the Retrofit calls for a user's profile: details, bio, completeness and overview. It
 * also covers create, read, update and delete for work experience, education and certificates,
 * plus paged lookups for degrees, schools, companies, positions and certifying authorities, and a
 * visibility switch for connected accounts. Create calls post the model and expect it back. Update
 * calls send the model with the id in the path and, like delete calls, return Call<Unit>.
 */
package com.ralritec.app.data.remote.api

import com.ralritec.core.models.profile.Certificate
import com.ralritec.core.models.profile.Company
import com.ralritec.core.models.profile.Education
import com.ralritec.core.models.profile.ProfileCompleteness
import com.ralritec.core.models.profile.WorkExperience
import com.ralritec.core.web.profile.OverviewResponse
import com.ralritec.core.web.profile.UserDetailsResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ProfileApiService {
    /**
     * The query key here is lowercase "userid", while the other user queries send "userId";
     * Retrofit sends keys exactly as written.
     */
    @GET(".")
    fun getUserDetails(@Query("userid") userid: Int): Call<UserDetailsResponse>

    @PATCH("profile")
    fun updateUserBio(@Query("bio") bio: String): Call<UserDetailsResponse>

    @GET("profile/completeness")
    fun getProfileCompleteness(): Call<ProfileCompleteness?>

    @GET("profile/overview")
    fun getOverview(@Query("userId") userId: Int): Call<OverviewResponse>

    @GET("experience")
    fun getWorkExperiences(@Query("userId") userId: Int): Call<List<WorkExperience>>

    @POST("experience")
    fun createWorkExperience(@Body workExperience: WorkExperience): Call<WorkExperience>

    /**
     * The body and the path id are separate arguments; Retrofit does not read the id from the
     * model.
     */
    @PUT("experience/{id}")
    fun updateWorkExperience(
        @Body workExperience: WorkExperience,
        @Path("id") id: Int
    ): Call<Unit>

    @DELETE("experience/{id}")
    fun deleteWorkExperience(@Path("id") id: Int): Call<Unit>

    @GET("education")
    fun getEducations(@Query("userId") userId: Int): Call<List<Education>>

    @POST("education")
    fun createEducation(@Body education: Education): Call<Education>

    @PUT("education/{id}")
    fun updateEducation(
        @Body education: Education,
        @Path("id") id: Int
    ): Call<Unit>

    @DELETE("education/{id}")
    fun deleteEducation(@Path("id") id: Int): Call<Unit>

    @GET("certificate")
    fun getCertificates(@Query("userId") userId: Int): Call<List<Certificate>>

    @POST("certificate")
    fun createCertificate(@Body certificate: Certificate): Call<Certificate>

    @PUT("certificate/{id}")
    fun updateCertificate(
        @Body certificate: Certificate,
        @Path("id") id: Int
    ): Call<Unit>

    @DELETE("certificate/{id}")
    fun deleteCertificate(@Path("id") id: Int): Call<Unit>

    /**
     * The parameter named to is sent as "count", not as an end position, so from 20 and to 10
     * produce index=20&count=10; the other lookups below work the same way.
     */
    @GET("education/degrees")
    fun searchDegree(
        @Query("query") term: String,
        @Query("index") from: Int,
        @Query("count") to: Int
    ): Call<List<String>>

    @GET("education/schools")
    fun searchSchool(
        @Query("query") term: String,
        @Query("index") from: Int,
        @Query("count") to: Int
    ): Call<List<Company>>

    @GET("experience/companies")
    fun searchCompany(
        @Query("query") term: String,
        @Query("index") from: Int,
        @Query("count") to: Int
    ): Call<List<Company>>

    @GET("experience/positions")
    fun searchWorkTitle(
        @Query("query") term: String,
        @Query("index") from: Int,
        @Query("count") to: Int
    ): Call<List<String>>

    @GET("certificate/authorities")
    fun searchAuthority(
        @Query("query") term: String,
        @Query("index") from: Int,
        @Query("count") to: Int
    ): Call<List<Company>>

    /**
     * The account id goes in the path, and isVisible is written into the query as true or false.
     */
    @PATCH("connectedAccounts/{socialConnectionId}")
    fun updateConnectedAccountPublicVisibility(
        @Path("socialConnectionId") socialConnectionId: Int,
        @Query("isVisible") isVisible: Boolean
    ): Call<Void>
}
