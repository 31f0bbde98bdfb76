/*
 * Wraps a Retrofit Call so its outcome reaches one callback as Result values. The callback first
 * gets Loading. When the web service reports no network, it then gets Error(Offline) and nothing
 * is sent; otherwise it gets Success or Error from the enqueued call. A top-level function offers
 * the same flow with the call passed as an argument.
 */
package com.ralritec.app.data.remote

import com.ralritec.app.App
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import retrofit2.Call

/**
 * crossinline is needed because onResult is invoked inside the anonymous Callback rather than
 * directly in the inlined body.
 */
inline fun <T : Any?> Call<T>.safeApiCall(crossinline onResult: (Result<T, NetworkError>) -> Unit) {
    onResult(Result.Loading)
    val webService = App.getInstance().webService
    when {
        !webService.isNetworkAvailable() -> onResult(Result.Error(NetworkError.Offline))
        else -> enqueue(object : retrofit2.Callback<T> {
            override fun onFailure(call: Call<T>, t: Throwable) {
                // Status 0 stands for a failure with no HTTP response, and the Throwable is passed
                // on to the caller.
                onResult(Result.Error(NetworkError.Undefined(0, t.message, t)))
            }

            override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) {
                // The body may be null, for example on a 204; Success holds it as nullable data.
                if (response.isSuccessful) onResult(Result.Success(response.body()))
                else {
                    val errorBody = response.errorBody()
                    if (errorBody != null) {
                        val error = errorBody.string()

                        onResult(
                            Result.Error(
                                NetworkError.Undefined(
                                    response.code(),
                                    error
                                )
                            )
                        )
                    } else {
                        // With no error body, the message is built from the status line, for
                        // example "404 Not Found".
                        onResult(
                            Result.Error(
                                NetworkError.Undefined(
                                    response.code(),
                                    "${response.code()} ${response.message()}"
                                )
                            )
                        )
                    }
                }
            }
        })
    }
}

/**
 * Same as [Call.safeApiCall], with the call passed as the first argument.
 */
@JvmName("safeApiCallFor")
fun <T : Any?> safeApiCall(call: Call<T>, onResult: (Result<T, NetworkError>) -> Unit) {
    // @JvmName avoids a JVM clash with the extension, which compiles to a static method with the
    // same name and parameters.
    call.safeApiCall(onResult)
}
