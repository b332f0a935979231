package com.vallelix.usecase

import com.vallelix.storage.repository.auth.AuthRepository
import com.vallelix.util.Logger

/**
 * Hear how revoking the session's tokens at the server went during log out. The user is logged out locally
 * either way, so the outcome is only logged.
 */
sealed class LogOutStep(private val token: String) : AuthRepository.TokenInvalidationListener {
    override fun onSuccess() = Logger.debug(TAG, "The $token was revoked")

    override fun onFailure(error: Throwable) = Logger.reportWarning(TAG, "Revoking the $token failed", error)

    private companion object {
        const val TAG = "LogOutUseCase"
    }
}

class LogOutStep1 : LogOutStep("access token")

class LogOutStep2 : LogOutStep("refresh token")
