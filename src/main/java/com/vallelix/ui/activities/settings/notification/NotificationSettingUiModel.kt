package com.vallelix.ui.activities.settings.notification

import com.vallelix.usecase.model.notification.NotificationSettings

/**
 * The view holder branches on these three subtypes, and the delegate gives them all one view type.
 */
sealed class NotificationSettingUiModel {

    /**
     * Model when it's an item with a switch.
     */
    data class NotificationItemUiModel(
        val item: NotificationItem,
        val enabled: Boolean,
        val text: String
    ) : NotificationSettingUiModel()

    /**
     * Model when it's a section item.
     */
    data class NotificationSectionUiModel(
        val type: NotificationSection,
        val title: String,
        val subTitle: String
    ) : NotificationSettingUiModel()

    /**
     * Model when is a privacy level item
     */
    data class PrivacyLevelUiModel(
        val level: NotificationSettings.PrivacyLevel,
        val title: String,
        val levelText: String
    ) : NotificationSettingUiModel()

}
