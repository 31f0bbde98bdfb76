/*
 * Request body carrying a project's name, description, url and language, each of which may be
 * null.
 */
package com.ralritec.app.data.remote.model.request

data class ProjectRequest(
        val name:String?,
        val description:String?,
        val url:String?,
        val language:String?

)
