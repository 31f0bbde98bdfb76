/*
 * Backs an add or edit screen for one work experience. The item passed in, or a blank one carrying
 * the signed-in user's country code, becomes the original UI model, and an editable copy is kept
 * beside it. save sends an update when an item was passed in and a create otherwise.
 * deleteExperience sends a delete. Each request reports through its own LiveData, and hasChanges
 * compares the edited copy with the original.
 */
package com.ralritec.app.ui.profile.background.work

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralritec.app.App
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.ProfileApiService
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.app.ui.common.mapper.toWorkExperience
import com.ralritec.app.ui.common.mapper.toWorkExperienceUiModel
import com.ralritec.app.ui.common.mapper.WorkExperienceUiModel
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.WorkExperience

class WorkExperienceViewModel(experience: WorkExperience?) : ViewModel() {

    private val apiService = RetroApiBuilder.getClient("https://api2.app-backend.example/v2/userinfo/", true).create(ProfileApiService::class.java)

    private val createResultData = MutableLiveData<Result<WorkExperience, NetworkError>>()
    private val updateResultData = MutableLiveData<Result<Unit, NetworkError>>()
    private val deleteResultData = MutableLiveData<Result<Unit, NetworkError>>()

    /**
     * A null experience means a new entry, so a fresh UI model is built that holds only the
     * profile's country code.
     */
    private val originalItem = experience?.let { it.toWorkExperienceUiModel() }
        ?: WorkExperienceUiModel(countryCode = App.getInstance().userManager.profile.countryCode)

    /**
     * The screen edits this copy, while originalItem stays as the baseline that hasChanges
     * compares against.
     */
    val editedItem = originalItem.copy()

    val isExisting = experience != null

    val createResult: LiveData<Result<WorkExperience, NetworkError>>
        get() = createResultData

    val updateResult: LiveData<Result<Unit, NetworkError>>
        get() = updateResultData

    val deleteResult: LiveData<Result<Unit, NetworkError>>
        get() = deleteResultData

    /**
     * Deletes by the id argument, not by editedItem's id.
     */
    fun deleteExperience(id: Int) {
        apiService.deleteWorkExperience(id).safeApiCall { result ->
            deleteResultData.value = result
        }
    }

    fun hasChanges(): Boolean {
        return editedItem != originalItem
    }

    fun save() {
        val experience = editedItem.toWorkExperience()
        // Update versus create follows only on whether an experience was passed in, not on
        // editedItem's contents.
        if (isExisting) {
            // The update result carries Unit, so callers get no item back, unlike create, which
            // returns the saved WorkExperience.
            apiService.updateWorkExperience(experience, experience.id).safeApiCall { result ->
                updateResultData.value = result
            }
        } else {
            apiService.createWorkExperience(experience).safeApiCall { result ->
                createResultData.value = result
            }
        }
    }

    class WorkExperienceViewModelFactory(private val experience: WorkExperience?) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Always builds a WorkExperienceViewModel for the given experience, whatever class is
            // requested.
            return WorkExperienceViewModel(experience) as T
        }
    }
}
