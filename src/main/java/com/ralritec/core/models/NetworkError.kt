/*
 * Network failure kinds: offline, or undefined with a code, message and cause.
 */
package com.ralritec.core.models

sealed class NetworkError {
  object Offline : NetworkError()
  data class Undefined(
    val code: Int,
    val message: String? = null,
    val cause: Throwable? = null
  ) : NetworkError()
}
