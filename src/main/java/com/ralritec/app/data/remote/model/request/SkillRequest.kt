/*
 * Request body that names a skill by its integer id alone.
 */
package com.ralritec.app.data.remote.model.request

data class SkillRequest(
        val id: Int
)
