package com.ralritec.app.data.remote

import com.ralritec.app.App
import com.ralritec.core.web.HeaderInterceptorHandler

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // The response to the original request is what the header handler inspects
        val response = chain.proceed(request)

        val session = App.getInstance().userManager
        // Without a token, no Authorization header is added.
        if (session.hasAuthToken()) {
            val requestBuilder = request.newBuilder()
            requestBuilder.addHeader("Authorization", session.authToken)
            request = requestBuilder.build()
        }

        // The handler receives headers from the first response, not the one returned below.
        HeaderInterceptorHandler.interceptOkHttp(response.headers().toMultimap())
        return chain.proceed(request)
    }
}
