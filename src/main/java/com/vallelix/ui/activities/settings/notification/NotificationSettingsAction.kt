/*
 * Inputs to the notification settings view model: subscribe to a page, load it, flip one switch or
 * set the privacy level. Subscribe and Load allow a null type, as on the overview page, while
 * ChangeSetting needs one.
 */
package com.vallelix.ui.activities.settings.notification

import com.vallelix.usecase.model.notification.NotificationSettings

sealed class NotificationSettingsAction {
    data class Subscribe(val screen: SettingsScreen, val networkEid: String, val settingsType: SettingsType?) : NotificationSettingsAction()
    data class Load(val settingsType: SettingsType?, val networkEid: String) : NotificationSettingsAction()
    data class ChangeSetting(
        val item: NotificationItem,
        val settingsType: SettingsType,
        val networkEid: String,
        val checked: Boolean,
    ) : NotificationSettingsAction()

    data class ChangePrivacyLevel(val level: NotificationSettings.PrivacyLevel) : NotificationSettingsAction()
}
