/*
 * Small domain models with conversions from API data: DeviceModel copies a legacy Device, and
 * PlatformAnnouncementType turns an announcement's type string into a constant.
 */
package com.vallelix.model.domain

import com.vallelix.model.Device
import com.vallelix.model.NotificationType
import com.vallelix.ui.activities.settings.notification.NotificationItem
import org.threeten.bp.Instant

data class ReminderModel(val minutesBefore: Int)

data class LocationModel(val description: String?)

data class IconModel(val name: String?, val unicode: String?, val url: String?)

data class NotificationModel(val notificationItem: NotificationItem, val enabled: Boolean)

data class DeviceModel(
    val type: String,
    val deviceId: String,
    val notificationTypes: Map<NotificationType, Boolean>,
    val privacyLevel: Device.PrivacyLevel,
    val whitelabelApp: String?,
) {
    companion object {
        /**
         * Copies the five fields one to one, with nothing converted.
         */
        fun fromLegacy(device: Device) =
            DeviceModel(device.type, device.deviceId, device.notificationTypes, device.privacyLevel, device.whitelabelApp)
    }
}

data class TranslationModel(
    val messageEid: String,
    val body: String,
    val label: String,
    val title: String?,
    val parentEid: String?,
)

/** date: when the maintenance starts; isDismissed once the user closed the banner. */
data class PlatformAnnouncementModel(
    val id: String?,
    val type: PlatformAnnouncementType,
    val date: Instant?,
    val linkUrl: String?,
    val isDismissed: Boolean,
) {
    /**
     * Returns date unchanged; null stays null.
     */
    val maintenanceScheduledOn: Instant?
        get() = date
}

enum class PlatformAnnouncementType(val type: String) {
    MAINTENANCE("maintenance"),
    MAINTENANCE_IN_PROGRESS("maintenance_in_progress"),
    OUTAGE("outage"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Matches the exact string, case included. null or any unlisted value gives UNKNOWN, e.g.
         * "outage" gives OUTAGE and "Outage" gives UNKNOWN. UNKNOWN's own string "unknown" also
         * maps back to UNKNOWN.
         */
        fun fromString(type: String?): PlatformAnnouncementType = values().find { it.type == type } ?: UNKNOWN
    }
}
