package com.vallelix.controller.push

import android.app.Application
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.urbanairship.UAirship
import com.urbanairship.push.NotificationListener
import com.vallelix.api.VallelixService
import com.vallelix.api.error.ApiError
import com.vallelix.model.Device
import com.vallelix.model.NotificationType
import com.vallelix.service.NavigationService
import com.vallelix.util.Logger
import com.vallelix.util.SharedStorageUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

/**
 * Starts the push service, routes opened pushes to NavigationService and, whenever the app comes to the
 * foreground with a signed-in user, makes sure the backend knows this device (its push channel id).
 */
@Singleton
class PushRegistrar @Inject constructor(
    private val context: Context,
    private val api: VallelixService,
    private val sharedStorageUtils: SharedStorageUtils,
    private val navigationService: Provider<NavigationService>,
) : LifecycleEventObserver {

    fun initialize(lifecycle: Lifecycle) {
        UAirship.takeOff(context.applicationContext as Application) { airship ->
            airship.pushManager.notificationListener = NotificationListener { info ->
                navigationService.get().openPushNotification(context, info.message)
                true
            }
        }
        lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) registerDevice()
    }

    /** Also called at sign-in: the app is already in the foreground then, so no ON_START follows. */
    fun registerDevice() {
        if (!sharedStorageUtils.isRefreshTokenValid) return
        val pushManager = UAirship.shared().pushManager
        // Log out turns push off; a signed-in user gets it back.
        pushManager.userNotificationsEnabled = true
        pushManager.isPushEnabled = true
        val channelId = pushManager.channelId ?: return
        api.getDevice(channelId).enqueue(callback { error ->
            if (error is ApiError && error.code == ApiError.Code.NOT_FOUND) register(channelId)
        })
    }

    /** A new device gets every notification, showing the author but not the content. */
    private fun register(channelId: String) {
        val device = Device(DEVICE_TYPE, channelId, NotificationType.values().associateWith { true }, Device.PrivacyLevel.MEDIUM, null)
        api.updateDevice(channelId, device).enqueue(callback { Logger.reportWarning(TAG, "Registering the device failed", it) })
    }

    private fun <T> callback(onError: (Throwable) -> Unit) = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) = Unit
        override fun onFailure(call: Call<T>, t: Throwable) = onError(t)
    }

    private companion object {
        const val DEVICE_TYPE = "android"
        const val TAG = "PushRegistrar"
    }
}
