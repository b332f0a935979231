package com.vallelix.ui.activities.settings.notification

/** One switch of the notification settings; itemToTypes says which notification types it covers. */
enum class NotificationItem {
    NEW_UPDATE_ON_PROFILE,
    NEW_UPDATE_ON_TIMELINE,
    NEW_COMMENT_ON_UPDATE,
    NEW_COMMENT_ON_COMMENT,
    NEW_PRIVATE_MESSAGE,
    MENTION,
    NEW_NEWS_ON_NETWORK,
    NEW_INVITATION_FOR_GROUP,
    APPROVAL_OR_DENIAL_OF_GROUP_MEMBERSHIP_REQUEST,
    ADDED_TO_OR_REMOVED_FROM_GROUP,
    REQUEST_TO_JOIN_GROUP_I_MANAGE,
    INVITATION_OR_CHANGES_ON_EVENT,
    POLL_CHANGES,
}

/** A row that opens another settings page. */
enum class NotificationSection {
    UPDATES, CONVERSATIONS, NETWORK, PUSH_NOTIFICATIONS, EMAIL_NOTIFICATIONS, DND, BUSINESS_UNITS, DEPARTMENTS, GROUPS
}

/** The pages of the notification settings. */
enum class SettingsScreen { UPDATES, CONVERSATION, NETWORK, PUSH_NOTIFICATIONS, NOTIFICATIONS, EMAIL }

/** Where the switches of a page are stored: device push settings or the user's e-mail settings. */
enum class SettingsType { NOTIFICATION, EMAIL }
