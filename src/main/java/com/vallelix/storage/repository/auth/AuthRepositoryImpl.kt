/*
 * Logs out by clearing the stored tokens and then revoking them in turn. revoke chains the refresh
 * token's revocation behind the access token's and reports each outcome to its own listener on the
 * ui scheduler.
 */
package com.vallelix.storage.repository.auth

import com.vallelix.api.AuthService
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.storage.repository.deliver
import com.vallelix.util.SharedStorageUtils
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class AuthRepositoryImpl @Inject constructor(
    private val authService: AuthService,
    private val sharedStorageUtils: SharedStorageUtils,
    @IoScheduler private val io: Scheduler,
    @UiScheduler private val ui: Scheduler,
) : AuthRepository {

    override fun invalidateToken(accessTokenStep: AuthRepository.TokenInvalidationListener, refreshTokenStep: AuthRepository.TokenInvalidationListener) {
        val accessToken = sharedStorageUtils.accessToken
        val refreshToken = sharedStorageUtils.refreshToken
        // Both tokens are read before clearing, so revocation can still use them after storage no
        // longer holds them.
        sharedStorageUtils.clearTokens()
        revoke(accessToken, accessTokenStep) { revoke(refreshToken, refreshTokenStep) {} }
    }

    /** A token that was never stored counts as revoked. */
    private fun revoke(token: String?, step: AuthRepository.TokenInvalidationListener, next: () -> Unit) {
        if (token == null) {
            step.onSuccess()
            next()
            return
        }
        authService.revokeToken(token).deliver(io, ui, {
            step.onSuccess()
            next()
        }) {
            step.onFailure(it)
            // A failed access-token revocation still moves on, so the refresh token is revoked
            // either way.
            next()
        }
    }
}
