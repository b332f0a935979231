package com.vallelix.ui.activities.settings.notification

import com.vallelix.model.domain.LocalizedGroupType

/**
 * Model for the different sections of notifications
 */
internal data class NotificationSectionModel(
    val notificationSection: NotificationSection,
    val localizedGroupType: LocalizedGroupType?
)
