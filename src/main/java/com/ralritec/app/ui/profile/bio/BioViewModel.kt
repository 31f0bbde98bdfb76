/*
 * Keeps the profile bio state for one user. Construction starts a details request, and each
 * repository callback result is stored in LiveData for the UI to observe. Bio updates report
 * through a separate LiveData, so load and save outcomes are observed independently. Factory
 * builds the model with its repository and user id.
 */
package com.ralritec.app.ui.profile.bio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralritec.app.data.repository.ProfileRepository
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.web.profile.UserDetailsResponse

class BioViewModel(private val repository: ProfileRepository, private val userId: Int) :
    ViewModel() {

    class Factory(private val repository: ProfileRepository, private val userId: Int) :
        ViewModelProvider.NewInstanceFactory() {
        /**
         * The cast is unchecked: a BioViewModel is returned whatever modelClass is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return BioViewModel(repository, userId) as T
        }
    }

    private val loadResult = MutableLiveData<Result<UserDetailsResponse, NetworkError>>()

    /**
     * Initializers run in declaration order, so loadResult exists here but updateResult does not
     * yet.
     */
    init {
        loadDetails()
    }

    fun loadDetails() = run {
        repository.getUserDetails(userId) { loadResult.value = it }
    }

    fun getLoadResult(): LiveData<Result<UserDetailsResponse, NetworkError>> = loadResult

    private val updateResult = MutableLiveData<Result<UserDetailsResponse, NetworkError>>()

    /**
     * Only the bio text goes to the repository; userId is not passed.
     */
    fun updateBio(bio: String) = run {
        repository.updateUserBio(bio) { updateResult.value = it }
    }

    fun getUpdateResult(): LiveData<Result<UserDetailsResponse, NetworkError>> = updateResult

}
