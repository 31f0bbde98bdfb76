/*
 * Holds one project's screen state: each action calls ProjectRepository and stores the callback's
 * Result in its own LiveData, so the view observes loading, creating, updating and hiding
 * separately. The Factory passes the repository and optional id straight through, and that id
 * fixes which project load, update and hide act on.
 */
package com.ralritec.app.ui.profile.projects

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralritec.app.data.remote.model.request.ProjectRequest
import com.ralritec.app.data.remote.model.request.ProjectVisibilityRequest
import com.ralritec.app.data.repository.ProjectRepository
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Project

/**
 * init calls loadProject only when projectId is set, so building this with a null id loads nothing
 * at construction. createProject never reads the id.
 */
class ProjectViewModel(
    private val repository: ProjectRepository,
    private val projectId: Int?
) : ViewModel() {

    private val _project = MutableLiveData<Result<Project, NetworkError>>()
    val project: LiveData<Result<Project, NetworkError>> = _project

    private val _createResult = MutableLiveData<Result<Unit, NetworkError>>()
    val createResult: LiveData<Result<Unit, NetworkError>> = _createResult

    private val _updateResult = MutableLiveData<Result<Unit, NetworkError>>()
    val updateResult: LiveData<Result<Unit, NetworkError>> = _updateResult

    private val _visibilityResult = MutableLiveData<Result<Unit, NetworkError>>()
    val visibilityResult: LiveData<Result<Unit, NetworkError>> = _visibilityResult

    init {
        if (projectId != null) loadProject()
    }

    fun createProject(projectRequest: ProjectRequest) {
        repository.createProject(projectRequest) {
            // Setting value rather than postValue means the callback must run on the main thread,
            // as LiveData rejects value writes from other threads.
            _createResult.value = it
        }
    }

    fun loadProject() {
        // The !! throws NullPointerException when the model was built without an id; only init
        // checks for null before calling this.
        repository.getProject(projectId!!) {
            _project.value = it
        }
    }

    fun hideProject() {
        // Hiding is a visibility update with false for this one project, its id turned into the
        // String the repository expects.
        repository.updateProjectVisibility(
            ProjectVisibilityRequest(false),
            projectId.toString()
        ) {
            _visibilityResult.value = it
        }
    }

    fun updateProject(projectRequest: ProjectRequest) {
        // Needs a non-null projectId for the same reason as loadProject.
        repository.updateProject(projectId!!, projectRequest) {
            _updateResult.value = it
        }
    }

    class Factory(
        private val repository: ProjectRepository,
        private val projectId: Int?
    ) : ViewModelProvider.NewInstanceFactory() {

        /**
         * Ignores modelClass and always builds a ProjectViewModel, so the unchecked cast holds
         * only when that class is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProjectViewModel(
                repository,
                projectId
            ) as T
        }
    }
}
