/*
 * Outcomes the notification settings view model reduces into state: an error, a setting change
 * starting or finishing, a finished load, and a subscribed page with its screen, settings,
 * sections and an optional privacy level.
 */
package com.vallelix.ui.activities.settings.notification

import com.vallelix.model.Device
import com.vallelix.model.domain.NotificationModel

sealed class NotificationSettingsResult {
    data class Error(val error: Throwable) : NotificationSettingsResult()
    object SettingStarted : NotificationSettingsResult()
    object SettingChanged : NotificationSettingsResult()
    object NotificationsLoaded : NotificationSettingsResult()
    data class NotificationsSubscribed(
        val screen: SettingsScreen,
        val notificationSettings: List<NotificationModel>,
        val sections: List<NotificationSectionModel>,
        val privacyLevel: Device.PrivacyLevel?,
    ) : NotificationSettingsResult()
}
