/*
 * Generic outcome: success with optional data, an error value, or loading.
 */
package com.ralritec.core.models

sealed class Result<out T, out E : Any> {
  data class Success<out T>(val data: T? = null) : Result<T, Nothing>()
  data class Error<out E : Any>(val error: E) : Result<Nothing, E>()
  object Loading : Result<Nothing, Nothing>()
}
