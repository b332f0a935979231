package com.vallelix.usecase.model.notification

/** The device's push settings as the settings screen groups them. */
data class NotificationSettings(val notifications: Map<NotificationOptions, Boolean>, val privacyLevel: PrivacyLevel) {

    /** How much a push shows. */
    enum class PrivacyLevel { SHOW_NOTHING, SHOW_AUTHOR, SHOW_ALL }

    enum class NotificationOptions {
        TIMELINE_NEWS, TIMELINE_MENTIONS, TIMELINE_NETWORK_UPDATES, TIMELINE_PROFILE_UPDATES, COMMENTS_OWN_UPDATES,
        COMMENTS_OTHER_UPDATES, PRIVATE_MESSAGES, GROUP_MEMBERSHIP_CHANGES, EVENTS_CHANGES, POLLS_CHANGES
    }
}
