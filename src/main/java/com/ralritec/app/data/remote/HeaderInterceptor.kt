package com.ralritec.app.data.remote

import com.ralritec.app.App
import com.ralritec.core.web.HeaderInterceptorHandler

import i.a0
import i.c0
import i.u

class HeaderInterceptor : u {
    override fun intercept(chain: u.a): c0 {
        var request = chain.request()
        // The response to the original request is what the header handler inspects
        val response = chain.c(request)

        val session = App.getInstance().userManager
        // Without a token, no Authorization header is added.
        if (session.hasAuthToken()) {
            val requestBuilder = request.g()
            requestBuilder.a("Authorization", session.authToken)
            request = requestBuilder.b()
        }

        // The handler receives headers from the first response, not the one returned below.
        HeaderInterceptorHandler.interceptOkHttp(response.s().i())
        return chain.c(request)
    }
}
