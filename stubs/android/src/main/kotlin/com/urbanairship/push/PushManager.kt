// Stand-in for Urban Airship's PushManager (not served here): the channel id and the switches the app sets.
package com.urbanairship.push

class PushManager internal constructor(val channelId: String?) {
    var userNotificationsEnabled: Boolean = false
    var isPushEnabled: Boolean = true
    var notificationListener: NotificationListener? = null
}

/** Told when the user opens a push notification; returns whether it handled the launch. */
fun interface NotificationListener {
    fun onNotificationOpened(info: NotificationInfo): Boolean
}

class NotificationInfo(val message: PushMessage, val notificationId: Int)
