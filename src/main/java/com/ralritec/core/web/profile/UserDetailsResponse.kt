/*
 * User profile details: id, nullable bio and a list of connected accounts.
 */
package com.ralritec.core.web.profile

import com.ralritec.core.models.ConnectedAccount

data class UserDetailsResponse(
    val userId: Int,
    val bio: String?,
    val connectedAccounts: List<ConnectedAccount>
)
