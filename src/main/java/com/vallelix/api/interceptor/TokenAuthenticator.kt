package com.vallelix.api.interceptor

import com.vallelix.api.AuthService
import com.vallelix.api.interceptor.AuthenticationInterceptor.Companion.AUTHORIZATION
import com.vallelix.api.interceptor.AuthenticationInterceptor.Companion.BEARER
import com.vallelix.api.interceptor.AuthenticationInterceptor.Companion.withToken
import com.vallelix.util.SharedStorageUtils
import dagger.Lazy
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * On 401, gets new tokens with the refresh token and retries the request once with the new access
 * token. Gives up (null, the 401 stands) without a refresh token, when the refresh fails, or when
 * the request already was a retry or the token call itself. AuthService is Lazy: its client holds
 * this authenticator. One instance serves every client, so concurrent 401s on any of them refresh
 * once: a second refresh with the spent refresh token would be refused.
 */
@Singleton
class TokenAuthenticator @Inject constructor(
    private val sharedStorageUtils: SharedStorageUtils,
    private val authService: Lazy<AuthService>,
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        val request = response.request
        if (response.priorResponse != null || request.url.encodedPath.endsWith("/token")) return null
        synchronized(this) {
            // Another request may have refreshed the token meanwhile.
            val current = sharedStorageUtils.validAccessToken
            if (current != null && request.header(AUTHORIZATION) != BEARER + current) return request.withToken(current)

            val refreshToken = sharedStorageUtils.refreshToken ?: return null
            val tokens = try {
                authService.get().refreshToken(refreshToken).execute().body()
            } catch (e: IOException) {
                null
            } ?: return null
            sharedStorageUtils.storeTokens(tokens.accessToken, tokens.refreshToken, tokens.expiresIn)
            return request.withToken(tokens.accessToken)
        }
    }
}
