/*
 * Request body that sets whether a project is visible, using one flag.
 */
package com.ralritec.app.data.remote.model.request

data class ProjectVisibilityRequest (
        val isVisible:Boolean
)
