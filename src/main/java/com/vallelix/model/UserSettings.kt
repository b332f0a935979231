package com.vallelix.model

/** The user's notification channels per type and privacy options; null maps are left unchanged on update. */
data class UserSettings(
    val notifications: Map<NotificationType, Set<NotificationTarget>>? = null,
    val privacy: Map<PrivacyType, PrivacyOption>? = null,
) {
    enum class NotificationTarget { EMAIL, MOBILE }

    enum class PrivacyType { PRIMARY_EMAIL }

    enum class PrivacyOption { NETWORK, ONLY_ME }
}
