/*
 * Adds the session's auth token as an Authorization header to each outgoing OkHttp request when a
 * token exists, then passes every response's headers, as a map from name to values, to a shared
 * handler before returning the response unchanged.
 */
package com.ralritec.app.data.remote

import com.ralritec.app.App
import com.ralritec.core.web.HeaderInterceptorHandler

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        val session = App.getInstance().userManager
        if (session.hasAuthToken()) {
            val requestBuilder = request.newBuilder()
            requestBuilder.addHeader("Authorization", session.authToken)
            request = requestBuilder.build()
        }

        // The header handler inspects the response that is returned.
        val response = chain.proceed(request)
        HeaderInterceptorHandler.interceptOkHttp(response.headers().toMultimap())
        return response
    }
}
