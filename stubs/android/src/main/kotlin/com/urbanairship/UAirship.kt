// Stand-in for Urban Airship's UAirship (a push service, not served here): only the members the app calls.
// There is no push delivery: the channel id is a local id kept in the app's preferences, and pushes reach
// the app only through PushManager.notificationListener.
package com.urbanairship

import android.app.Application
import android.content.Context
import com.urbanairship.push.PushManager
import java.util.UUID

class UAirship private constructor(val pushManager: PushManager) {

    fun interface OnReadyCallback {
        fun onAirshipReady(airship: UAirship)
    }

    companion object {
        private var instance: UAirship? = null

        @JvmStatic
        fun isFlying(): Boolean = instance != null

        @JvmStatic
        fun isTakingOff(): Boolean = false

        @JvmStatic
        @Synchronized
        fun takeOff(application: Application, callback: OnReadyCallback?) {
            val airship = instance ?: run {
                val prefs = application.getSharedPreferences("com.urbanairship.stand-in", Context.MODE_PRIVATE)
                val channelId = prefs.getString("channel_id", null)
                    ?: UUID.randomUUID().toString().also { prefs.edit().putString("channel_id", it).apply() }
                UAirship(PushManager(channelId)).also { instance = it }
            }
            callback?.onAirshipReady(airship)
        }

        @JvmStatic
        fun shared(): UAirship = instance ?: throw IllegalStateException("Take off must be called before shared()")
    }
}
