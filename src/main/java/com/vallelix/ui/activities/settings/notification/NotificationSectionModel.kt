package com.vallelix.ui.activities.settings.notification

import com.vallelix.model.domain.LocalizedGroupType

/**
 * Model for the different sections of notifications
 */
data class NotificationSectionModel(
    val notificationSection: NotificationSection,
    val localizedGroupType: LocalizedGroupType?
)
