/*
 * Loads a user's projects from the projects API and exposes the outcome through getProjects.
 * Nothing is fetched until loadProjects is called, and each reply replaces the LiveData value.
 * When the viewed user is the signed-in user, the model subscribes to the EventBus so that a
 * CodeSavedEvent reloads the list. onCleared unregisters that subscription.
 */
package com.ralritec.app.ui.profile.overview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.common.core.events.CodeSavedEvent
import com.ralritec.app.App
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.app.data.remote.api.ProjectsApiService
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Project
import com.ralritec.core.web.profile.ListResponse
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ProjectsViewModel(private val userId: Int) : ViewModel() {
    private val projectsApi = RetroApiBuilder.getClient(
        "https://api.example/v2/projects/",
        true
    ).create(ProjectsApiService::class.java)
    private val results = MutableLiveData<Result<ListResponse<Project>, NetworkError>>()

    init {
        val app = App.getInstance()
        // The isRegistered check avoids a second registration of this instance on the default bus.
        val userManager = app.getUserManager()
        // Only the owner's own profile listens for project changes
        if (userManager.getUserId() == userId && !EventBus.getDefault()
                .isRegistered(this)
        ) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onCleared() {
        // Unregistering here stops the bus from holding the cleared model and calling it after its
        // screen is gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onCleared()
    }

    @Subscribe
    fun onProjectsUpdate(event: CodeSavedEvent) {
        loadProjects()
    }

    fun loadProjects() {
        safeApiCall(
            projectsApi.getVisibleProjectsAsDetails(userId, "all")
        ) {
            // Success and failure both arrive as one Result, so observers must handle the
            // NetworkError case as well.
            results.value = it
        }
    }

    fun getProjects(): LiveData<Result<ListResponse<Project>, NetworkError>> {
        return results
    }

    class ProjectsViewModelFactory(private val userId: Int) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Always builds a ProjectsViewModel for the given user id, whatever model class is
         * requested, because the constructor needs that argument.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProjectsViewModel(userId) as T
        }
    }
}
