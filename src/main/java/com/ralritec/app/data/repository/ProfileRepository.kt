/*
 * Wraps the profile endpoints of ProfileApiService: each method builds the service call and hands
 * it, with the caller's callback, to safeApiCall, so callers get a Result of user details or a
 * NetworkError.
 */
package com.ralritec.app.data.repository

import com.ralritec.app.data.remote.api.ProfileApiService
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.web.profile.UserDetailsResponse

class ProfileRepository(private val apiService: ProfileApiService) {

    fun getUserDetails(userId: Int, callBack: (Result<UserDetailsResponse, NetworkError>) -> Unit) {
        safeApiCall(apiService.getUserDetails(userId), callBack)
    }

    /**
     * Takes no user id; the call is built from the bio alone and answers with the updated details.
     */
    fun updateUserBio(bio: String, callBack: (Result<UserDetailsResponse, NetworkError>) -> Unit) {
        safeApiCall(apiService.updateUserBio(bio), callBack)
    }
}
