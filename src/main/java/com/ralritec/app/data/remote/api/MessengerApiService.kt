/*
 * Declares the Retrofit calls behind messaging: authenticating a user for conversations, creating,
 * listing, renaming and deleting conversations, managing participants, paging messages, marking
 * them seen and counting notifications. Conversations are addressed by String ids and users by Int
 * ids. Calls typed Call<Void> return no model, only success or failure.
 */
package com.ralritec.app.data.remote.api

import com.ralritec.core.models.Profile
import com.ralritec.core.models.messenger.Conversation
import com.ralritec.core.models.messenger.Message
import com.ralritec.core.models.messenger.Participant
import com.ralritec.core.web.AuthResult
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface MessengerApiService {
    @POST("conversations/authenticate")
    fun authenticate(
        @Query("userId") userId: Int
    ): Call<AuthResult>

    @POST("conversations")
    fun createConversation(
        @Query("message") message: String,
        @Query("invitedUserIds") invitedUserIds: IntArray,
        @Query("name") name: String
    ): Call<Conversation>

    @PUT("conversations/{id}/participants")
    fun addParticipants(
        @Path("id") id: String,
        @Query("participants") participants: IntArray,
        @Query("name") name: String
    ): Call<Conversation>


    @PATCH("conversations/{id}")
    fun renameConversation(@Path("id") id: String, @Query("name") name: String): Call<Void>

    /**
     * Shares its path with searchParticipants, but it also sends selectedUsers and reads the
     * results as Profile instead of Participant.
     */
    @GET("conversations/users")
    fun searchUsers(
        @Query("query") searchTerm: String,
        @Query("index") from: Int,
        @Query("count") count: Int,
        @Query("selectedUsers") selectedUsers: IntArray
    ): Call<List<Profile>>

    @GET("conversations")
    fun getConversations(
        @Query("index") from: Int,
        @Query("count") count: Int,
        @Query("isAccepted") isAccepted: Boolean
    ): Call<List<Conversation>>

    @GET("conversations/{id}")
    fun getConversation(@Path("id") id: String): Call<Conversation>

    @GET("conversations/users")
    fun searchParticipants(
        @Query("query") searchTerm: String,
        @Query("index") from: Int,
        @Query("count") count: Int
    ): Call<List<Participant>>

    /**
     * index and count select one page of the conversation's messages.
     */
    @GET("conversations/{id}/messages")
    fun getMessages(
        @Path("id") id: String,
        @Query("index") from: Int,
        @Query("count") count: Int
    ): Call<List<Message>>

    @DELETE("conversations/{id}/participants")
    fun deleteParticipant(
        @Path("id") id: String,
        @Query("removeUserId") removeUserId: Int
    ): Call<Void>

    /**
     * The path segment "null" is literal text; only the participant ids change from call to call.
     */
    @GET("conversations/null")
    fun findConversation(
        @Query("participants") participants: IntArray
    ): Call<Conversation>

    /**
     * Both seen overloads post to the conversation's messages path; this one names no message,
     * while the other adds a message id segment.
     */
    @POST("conversations/{cId}/messages")
    fun seen(@Path("cId") cId: String): Call<Void>

    @POST("conversations/{cId}/messages/{mId}")
    fun seen(@Path("cId") cId: String, @Path("mId") mId: String): Call<Void>

    @DELETE("conversations/{id}")
    fun deleteConversation(@Path("id") id: String): Call<Void>

    /**
     * The conversation and user ids go in the path, and the status goes out as a bare Int query
     * value.
     */
    @PATCH("conversations/{id}/participants/{updatedUserId}")
    fun updateParticipantStatus(
        @Path("id") id: String,
        @Path("updatedUserId") updatedUserId: Int,
        @Query("participantStatus") participantStatus: Int
    ): Call<Void>

    /**
     * The response body is read directly as an Int.
     */
    @GET("conversations/notifications")
    fun getNotificationCount(): Call<Int>

}
