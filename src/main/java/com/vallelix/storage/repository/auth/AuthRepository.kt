package com.vallelix.storage.repository.auth

/** The session's tokens at the auth server. */
interface AuthRepository {
    /**
     * Ends the session: the stored tokens are dropped at once, then revoked at the server, the
     * access token (accessTokenStep hears the outcome) and then the refresh token (refreshTokenStep).
     */
    fun invalidateToken(accessTokenStep: TokenInvalidationListener, refreshTokenStep: TokenInvalidationListener)

    interface TokenInvalidationListener {
        fun onSuccess()
        fun onFailure(error: Throwable)
    }
}
