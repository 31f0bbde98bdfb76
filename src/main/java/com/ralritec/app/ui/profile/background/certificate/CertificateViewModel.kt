/*
 * Handles creating, editing and deleting a single certificate. The optional constructor
 * certificate is converted to a CertificateUiModel kept as originalDraft. draft is a copy of it
 * that the screen edits, and hasChanges compares the two. saveCertificate converts draft back to a
 * Certificate and either updates or creates, depending on isEditing. Each operation writes its
 * Result to its own LiveData, so observers can tell a create, an update and a delete apart.
 */
package com.ralritec.app.ui.profile.background.certificate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.ProfileApiService
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.app.ui.common.mapper.CertificateUiModel
import com.ralritec.app.ui.common.mapper.toCertificate
import com.ralritec.app.ui.common.mapper.toCertificateUiModel
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Certificate

class CertificateViewModel(certificate: Certificate?) : ViewModel() {
    private val apiService = RetroApiBuilder.getClient("https://api.profile-service.example/v2/userinfo/", true)
        .create(ProfileApiService::class.java)
    private val createResult = MutableLiveData<Result<Certificate, NetworkError>>()
    val createCertificateResult: LiveData<Result<Certificate, NetworkError>> = createResult
    private val updateResult = MutableLiveData<Result<Unit, NetworkError>>()
    val updateCertificateResult: LiveData<Result<Unit, NetworkError>> = updateResult
    private val deleteResult = MutableLiveData<Result<Unit, NetworkError>>()
    val deleteCertificateResult: LiveData<Result<Unit, NetworkError>> = deleteResult

    /**
     * A null certificate gives a default CertificateUiModel, so a new entry is compared against an
     * empty model.
     */
    private val originalDraft: CertificateUiModel = certificate?.toCertificateUiModel() ?: CertificateUiModel()

    /**
     * Kept as a separate object so that edits to draft leave originalDraft as the baseline.
     */
    val draft: CertificateUiModel = originalDraft.copy()

    /**
     * Fixed at construction: true only when a certificate was passed in.
     */
    val isEditing = certificate != null

    /**
     * Relies on CertificateUiModel equality, so an edit that is undone makes this false again.
     */
    fun hasChanges() = draft != originalDraft

    /**
     * Takes the id from the caller, not from draft.
     */
    fun deleteCertificate(id: Int) {
        apiService.deleteCertificate(id).safeApiCall {
            deleteResult.value = it
        }
    }

    fun saveCertificate() {
        with(draft.toCertificate()) {
            if (isEditing) {
                // Sends the id carried by the converted draft, which comes from the original
                // certificate.
                apiService.updateCertificate(this, this.id).safeApiCall {
                    updateResult.value = it
                }
            } else {
                // A create returns the stored Certificate, while update and delete return Unit.
                apiService.createCertificate(this).safeApiCall {
                    createResult.value = it
                }
            }
        }
    }

    class CertificateViewModelFactory(private val certificate: Certificate?) : ViewModelProvider.NewInstanceFactory()
    {
        override fun <T : ViewModel> create(modelClass: Class<T>):T {
            // Returns a CertificateViewModel whatever modelClass asks for, through an unchecked
            // cast.
            return CertificateViewModel(certificate) as T
        }
    }
}
