package com.vallelix.model

/** A push device: type "android", deviceId the push channel id, whitelabelApp the app id if any. */
data class Device(
    val type: String,
    val deviceId: String,
    val notificationTypes: Map<NotificationType, Boolean>,
    val privacyLevel: PrivacyLevel,
    val whitelabelApp: String?,
) {
    /** How much a push shows: LOW all, MEDIUM the author only, HIGH nothing. */
    enum class PrivacyLevel { LOW, MEDIUM, HIGH }
}
