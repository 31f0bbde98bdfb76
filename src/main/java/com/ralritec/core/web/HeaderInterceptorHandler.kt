/*
 * Shared registry of callbacks that fire when a response carries the Request-Pro-Page header. Both
 * the OkHttp and Volley entry points look up the exact key first and then its lowercase form. They
 * pass the value to every registered callback in the order they were added.
 */
package com.ralritec.core.web

import java.util.Locale

object HeaderInterceptorHandler {
    private const val KEY_HEADER_PRO = "Request-Pro-Page"
    private val proCallbackList = mutableListOf<Function1<String, Unit>>()

    fun addProCallback(proCallback : Function1<String, Unit>) {
        proCallbackList.add(proCallback)
    }

    fun interceptOkHttp(headers : Map<String, List<String>>?) {
        // OkHttp headers map to lists, so only the first value is passed on.
        val proValue = headers?.get(KEY_HEADER_PRO) ?: headers?.get(KEY_HEADER_PRO.toLowerCase(Locale.ENGLISH))
        if (proValue!= null) {
            proCallbackList.forEach {
                it.invoke(proValue[0])
            }
        }
    }

    fun interceptVolley(headers : Map<String,String>?) {
        val proValue = headers?.get(KEY_HEADER_PRO)
            ?: headers?.get(KEY_HEADER_PRO.toLowerCase(Locale.ENGLISH))
        if (proValue!= null) {
            proCallbackList.forEach {
                it.invoke(proValue)
            }
        }
    }

}
