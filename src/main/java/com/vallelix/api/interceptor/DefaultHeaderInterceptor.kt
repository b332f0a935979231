/*
 * Rebuilds each request with fixed Accept and User-Agent headers. It also adds X-White-Label-App
 * when the environment holds a non-empty id.
 */
package com.vallelix.api.interceptor

import com.vallelix.Environment
import okhttp3.Interceptor
import okhttp3.Response
import javax.inject.Inject

/** Headers every request carries: JSON, the app version and, for a white-label app, its id. */
class DefaultHeaderInterceptor @Inject constructor(private val environment: Environment) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("User-Agent", "Vallelix-Android/$APP_VERSION")
        if (environment.whiteLabelAppId.isNotEmpty()) {
            builder.header("X-White-Label-App", environment.whiteLabelAppId)
        }
        return chain.proceed(builder.build())
    }

    private companion object {
        /**
         * Gives a User-Agent of Vallelix-Android/8.8.12.
         */
        const val APP_VERSION = "8.8.12"
    }
}
