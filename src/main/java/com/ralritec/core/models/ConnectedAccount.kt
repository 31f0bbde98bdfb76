/*
 * Describes one connected account; generateEmptyAccount builds a placeholder with id 0, the
 * service name also as name, and visible.
 */
package com.ralritec.core.models

data class ConnectedAccount(
  val connectionId: Int,
  val service: String,
  val name: String?,
  val avatar: String?,
  val profileUrl: String?,
  val isVisible: Boolean
) {
  companion object {
    const val EMPTY_ACCOUNT_ID = 0
    fun generateEmptyAccount(service: String) =
      ConnectedAccount(EMPTY_ACCOUNT_ID, service, service, null, null, true)
  }
}
