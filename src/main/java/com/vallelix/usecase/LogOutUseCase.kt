/*
 * Tears down a signed-in session. It clears stored preferences and the local database, invalidates
 * the auth token and turns off push. It then ends notification subscriptions and shuts down the
 * socket, the React Native instance and web storage.
 */
package com.vallelix.usecase

import android.webkit.WebStorage
import com.facebook.react.ReactInstanceManager
import com.vallelix.controller.reactnative.VallelixReactPackage
import com.vallelix.controller.recipient.RecipientsHelper
import com.vallelix.service.NotificationBus
import com.vallelix.service.emitter.EmitterSocket
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.auth.AuthRepository
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.NetworkUtils
import com.vallelix.util.SharedStorageUtils
import com.urbanairship.UAirship
import javax.inject.Inject

@Suppress("LongParameterList")
class LogOutUseCase @Inject constructor(
    private val authRepository: AuthRepository,
    private val emitterSocket: EmitterSocket,
    private val sharedStorageUtils: SharedStorageUtils,
    private val dbHandler: IDBHandler,
    private val reactManager: ReactInstanceManager,
    private val notificationBus: NotificationBus,
    private val analyticsWrapper: AnalyticsWrapper,
    private val recipientsHelper: RecipientsHelper,
) {

    fun logOut() {
        sharedStorageUtils.clearNetworkEid()
        sharedStorageUtils.clearAllExceptNecessary()
        // Invalidation is started before the database is wiped, and the two step objects are
        // passed through to the repository.
        authRepository.invalidateToken(LogOutStep1(), LogOutStep2())
        dbHandler.clearEntireDatabase()
        recipientsHelper.clearAll()
        analyticsWrapper.clearAll()
        // UAirship.shared() may only be used once takeOff has begun, so push is disabled only when
        // the SDK is flying or taking off.
        if (UAirship.isFlying() || UAirship.isTakingOff()) {
            UAirship.shared().pushManager.userNotificationsEnabled = false
            UAirship.shared().pushManager.isPushEnabled = false
        }
        notificationBus.unsubscribeAll()
        emitterSocket.disconnect()
        VallelixReactPackage.destroyReactInstance(reactManager)
        // Clears WebView storage and cookies so no web session data outlives the logout.
        WebStorage.getInstance().deleteAllData()
        NetworkUtils.clearCookies()
    }
}
