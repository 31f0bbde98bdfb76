/*
 * Turns a typed username into a social authentication request and reports each stage as a Result
 * through results. submitUsername first strips the optional prefix. It rejects an empty name with
 * EMPTY_USERNAME before any network call. It then emits Loading and sends the name as the
 * accessToken, along with a lowercase service key. The response listener maps success to Success
 * and the recognised faults to ConnectError values.
 */
package com.ralritec.app.ui.accounts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.android.volley.Response
import com.ralritec.app.App
import com.ralritec.core.models.Result
import com.ralritec.core.web.ParamMap
import com.ralritec.core.web.ServiceResult

class UrlConnectViewModel(private val service:String): ViewModel() {

    private val _results = MutableLiveData<Result<Unit, ConnectError>>()

    val results: LiveData<Result<Unit, ConnectError>> = _results
    var prefix: String? = null

    fun submitUsername(usernameText: String) {
        // The input field shows the prefix, which is not part of the username
        val username = if (prefix != null) {
            // This assumes the text begins with the prefix. For example, a 5-character prefix with
            // 9 characters of text leaves the last 4 characters as the username.
            usernameText.substring(prefix!!.length)
        } else {
            usernameText
        }

        // Text that holds only the prefix also ends up here.
        if (username.isEmpty()) {
            _results.value = Result.Error(ConnectError.EMPTY_USERNAME)
            return
        }

        _results.value = Result.Loading

        val serviceName = when (service) {
            "LinkedIn" -> "linkedin"
            "FreeCodeCamp" -> "freecodecamp"
            else -> ""
        }

        App.getInstance().webService.request(
            ServiceResult::class.java,
            "SocialAuthenticationWithAccessToken",
            ParamMap.create()
                .add("service", serviceName)
                .add("accessToken", username),
            object : Response.Listener<ServiceResult> {
                override fun onResponse(result: ServiceResult) {
                    if (result.isSuccessful) {
                        _results.value = Result.Success()
                    } else if (result.error.hasFault(1)) {
                        _results.value = Result.Error(ConnectError.USER_NOT_FOUND)
                    } else if (result.error.hasFault(128)) {
                        _results.value = Result.Error(ConnectError.ACCOUNT_CONFLICT)
                    } else {
                        // Any unsuccessful response that has neither fault becomes UNDEFINED,
                        // which the fragment shows as a no-connection error.
                        _results.value = Result.Error(ConnectError.UNDEFINED)
                    }
                }
            })
    }

    class Factory(private val service: String) : ViewModelProvider.NewInstanceFactory(){

        /**
         * Builds a UrlConnectViewModel with the stored service whatever modelClass is requested,
         * then casts it to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = UrlConnectViewModel(service) as T
    }
}
