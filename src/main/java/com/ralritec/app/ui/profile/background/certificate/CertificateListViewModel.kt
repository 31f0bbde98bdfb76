/*
 * Fetches one profile's certificate list and exposes it as LiveData. Each load sends
 * getCertificates through safeApiCall and writes the Result into certificatesResult, which the
 * read-only certificates property also exposes. The init block starts a fetch for the
 * constructor's userId. The nested factory supplies that id, since the view model takes a
 * constructor argument.
 */
package com.ralritec.app.ui.profile.background.certificate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.ProfileApiService
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Certificate

class CertificateListViewModel(private val userId: Int = 0) : ViewModel() {
    private val apiService = RetroApiBuilder.getClient("https://api.profile-service.example/v2/userinfo/", true)
        .create(ProfileApiService::class.java)
    private val certificatesResult = MutableLiveData<Result<List<Certificate>, NetworkError>>()
    val certificates: LiveData<Result<List<Certificate>, NetworkError>> = certificatesResult

    /**
     * The id passed here may differ from the constructor's, but refresh only ever reloads the
     * constructor's id.
     */
    fun loadCertificates(userId: Int) {
        apiService.getCertificates(userId).safeApiCall {
            // Each completed call replaces the previous value, so observers see only the latest
            // result.
            certificatesResult.value = it
        }
    }

    init {
        loadCertificates(userId)
    }

     fun refresh() {
        // With the default userId of 0, refresh does nothing.
        if (userId != 0)
            loadCertificates(userId)
    }

    class CertificateListViewModelFactory(private val userId: Int) : ViewModelProvider.NewInstanceFactory()
    {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a CertificateListViewModel whatever modelClass asks for, through an
            // unchecked cast.
            return CertificateListViewModel(userId) as T
        }
    }
}
