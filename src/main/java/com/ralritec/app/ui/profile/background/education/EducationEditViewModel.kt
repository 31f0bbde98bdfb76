/*
 * Keeps an editable education form and sends it to the profile API as a create, update or delete.
 * The form starts from the given Education or, if there is none, from a blank model that has only
 * the user's profile country code. saveEducation turns the form back into an Education and updates
 * when an original was supplied or creates otherwise. Each operation posts its Result to its own
 * LiveData, so screens can watch create, update and delete separately.
 */
package com.ralritec.app.ui.profile.background.education

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralritec.app.App
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.ProfileApiService
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.app.ui.common.mapper.toEducation
import com.ralritec.app.ui.common.mapper.toEducationUiModel
import com.ralritec.app.ui.common.mapper.EducationUiModel
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Education

class EducationEditViewModel(private val originalEducation: Education?) : ViewModel() {

    private val apiService = RetroApiBuilder
        .getClient("https://api.profiles.example/v2/userinfo/", true)
        .create(ProfileApiService::class.java)

    private val createResult = MutableLiveData<Result<Education, NetworkError>>()
    private val updateResult = MutableLiveData<Result<Unit, NetworkError>>()
    private val deleteResult = MutableLiveData<Result<Unit, NetworkError>>()

    /**
     * This is the baseline snapshot for isFormChanged; only countryCode is prefilled when there is
     * no original.
     */
    private val initialForm = originalEducation?.let(Education::toEducationUiModel)
        ?: EducationUiModel(
            countryCode = App.getInstance().userManager.getProfile().countryCode
        )

    /**
     * copy() gives a separate object, so initialForm stays the baseline while form is exposed for
     * edits.
     */
    private val mutableForm: EducationUiModel = initialForm.copy()

    /**
     * Fixed at construction, this picks update over create in saveEducation.
     */
    private val isEditing: Boolean = originalEducation != null

    val createLiveData: LiveData<Result<Education, NetworkError>> = createResult
    val updateLiveData: LiveData<Result<Unit, NetworkError>> = updateResult
    val deleteLiveData: LiveData<Result<Unit, NetworkError>> = deleteResult

    val form: EducationUiModel get() = mutableForm

    fun isEditingForm(): Boolean = isEditing

    /**
     * Compares the form with the baseline by structural equality, not identity, because of the
     * copy above.
     */
    fun isFormChanged(): Boolean = mutableForm != initialForm

    fun deleteEducation(educationId: Int) {
        safeApiCall<Unit>(apiService.deleteEducation(educationId)) {
            deleteResult.setValue(it)
        }
    }

    fun saveEducation() {
        val education = mutableForm.toEducation()

        if (isEditing) {
            // The id comes from the converted form, so an edited form must still carry the
            // original's id.
            safeApiCall<Unit>(apiService.updateEducation(education, education.id)) {
                updateResult.setValue(it)
            }
        } else {
            // Unlike update, create returns the stored Education, which is delivered through
            // createLiveData.
            safeApiCall<Education>(apiService.createEducation(education)) {
                createResult.setValue(it)
            }
        }
    }

    class Factory(private val originalEducation: Education?) : ViewModelProvider.NewInstanceFactory() {
        /**
         * modelClass is ignored, and the result is cast unchecked to whatever type is asked for.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return EducationEditViewModel(originalEducation) as T
        }
    }
}
