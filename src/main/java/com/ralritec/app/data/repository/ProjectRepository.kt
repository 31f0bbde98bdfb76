/*
 * Forwards project create, read, update and visibility calls to ProjectsApiService through
 * safeApiCall, so outcomes reach the caller's callback as a Result of the payload or a
 * NetworkError. Writes carry Unit on success; only getProject yields a Project, and no method
 * keeps state between calls.
 */
package com.ralritec.app.data.repository

import com.ralritec.app.data.remote.api.ProjectsApiService
import com.ralritec.app.data.remote.model.request.ProjectRequest
import com.ralritec.app.data.remote.model.request.ProjectVisibilityRequest
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Project

class ProjectRepository(private val apiService: ProjectsApiService) {

    fun createProject(projectRequest: ProjectRequest, callBack: (Result<Unit, NetworkError>) -> Unit) {
        safeApiCall(apiService.createProject(projectRequest), callBack)
    }

    fun getProject(projectId: Int, callBack: (Result<Project, NetworkError>) -> Unit) {
        safeApiCall(apiService.getProject(projectId), callBack)
    }

    fun updateProject(projectId: Int, projectRequest: ProjectRequest, callBack: (Result<Unit, NetworkError>) -> Unit) {
        safeApiCall(apiService.updateProject(projectId, projectRequest), callBack)
    }

    /**
     * projectsIds is one String passed through as given; callers build it, as ProjectViewModel
     * does with a single id via toString().
     */
    fun updateProjectVisibility(projectVisibilityRequest: ProjectVisibilityRequest, projectsIds: String, callBack: (Result<Unit, NetworkError>) -> Unit) {
        safeApiCall(apiService.updateProjectVisibility(projectVisibilityRequest, projectsIds), callBack)
    }
}
