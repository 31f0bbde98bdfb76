/*
 * Loads the list of education entries for one user from the profile API and exposes the Result as
 * LiveData. It loads once on creation using the constructor userId. Later loads can target any
 * user, but reloadEducations always uses the constructor id.
 */
package com.ralritec.app.ui.profile.background.education

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.ProfileApiService
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Education

class EducationListViewModel(private val userId: Int = 0) : ViewModel() {

    private val apiService = RetroApiBuilder
        .getClient("https://api.profiles.example/v2/userinfo/", true)
        .create(ProfileApiService::class.java)

    private val mutableEducations = MutableLiveData<Result<List<Education>, NetworkError>>()

    val educations: LiveData<Result<List<Education>, NetworkError>> = mutableEducations

    init {
        // Loading starts as soon as the view model is created, even before any observer is
        // attached.
        loadEducations(userId)
    }

    fun loadEducations(userId: Int) {
        safeApiCall<List<Education>>(apiService.getEducations(userId)) {
            // Each call replaces the previous Result, so observers see only the latest response.
            mutableEducations.value = it
        }
    }

    fun reloadEducations() {
        // 0 is the default when no user was given, and then reload does nothing.
        if (userId != 0) loadEducations(userId)
    }

    class Factory(private val userId: Int) :
        ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return EducationListViewModel(userId) as T
        }
    }
}
