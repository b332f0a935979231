/*
 * Attaches the stored access token to each outgoing request. The token is read afresh every time,
 * so one stored by TokenAuthenticator applies to the next request. A request that already has an
 * Authorization header, such as a retry built with withToken, passes through untouched.
 */
package com.vallelix.api.interceptor

import com.vallelix.util.SharedStorageUtils
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import javax.inject.Inject

/** Sends the stored access token as "Authorization: Bearer <token>" unless the request has its own. */
class AuthenticationInterceptor @Inject constructor(
    private val sharedStorageUtils: SharedStorageUtils,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = sharedStorageUtils.validAccessToken
        return chain.proceed(
            if (token == null || request.header(AUTHORIZATION) != null) request else request.withToken(token)
        )
    }

    companion object {
        const val AUTHORIZATION = "Authorization"
        const val BEARER = "Bearer "

        /**
         * header() replaces any existing Authorization value instead of adding a second one.
         */
        fun Request.withToken(token: String): Request = newBuilder().header(AUTHORIZATION, BEARER + token).build()
    }
}
