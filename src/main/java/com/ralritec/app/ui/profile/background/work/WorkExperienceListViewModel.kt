/*
 * Fetches a user's work experience list through ProfileApiService and exposes it as read-only
 * LiveData. The safeApiCall callback writes each Result into the backing MutableLiveData. Creating
 * the model starts a load for the constructor's userId, even when that is the default of 0.
 */
package com.ralritec.app.ui.profile.background.work

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.ProfileApiService
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.WorkExperience

class WorkExperienceListViewModel(private val userId: Int = 0) : ViewModel() {

    private val apiService = RetroApiBuilder.getClient("https://api2.app-backend.example/v2/userinfo/", true).create(ProfileApiService::class.java)
    private val experiencesResultData = MutableLiveData<Result<List<WorkExperience>, NetworkError>>()

    init {
        loadExperiences(userId)
    }

    val experiences: LiveData<Result<List<WorkExperience>, NetworkError>>
        get() = experiencesResultData

    /**
     * Can load any user id, but that id is not stored, so a later refresh still uses the
     * constructor's userId.
     */
    fun loadExperiences(userId: Int) {
        apiService.getWorkExperiences(userId).safeApiCall { result ->
            experiencesResultData.value = result
        }
    }

    fun refreshExperiences() {
        // With the default userId of 0, refresh does nothing, even after loadExperiences has been
        // called with another id.
        if (userId != 0)
            loadExperiences(userId)
    }

    class WorkExperienceListViewModelFactory(private val userId: Int) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Always builds a WorkExperienceListViewModel, whatever class is requested.
            return WorkExperienceListViewModel(userId) as T
        }
    }
}
