/*
 * Gson maps a server JSON object of feature switches onto these Boolean flags, one per key. Since
 * the class has no no-argument constructor, Gson builds it without running Kotlin's constructor,
 * so a key missing from the JSON leaves its flag false.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName value is the wire key, so renaming a property is harmless but editing a
 * value string breaks parsing. Note that event_reminders_v4 feeds eventRemindersEnabled.
 */
data class Features(
        @SerializedName(value = "private_messages")
        val privateMessagesEnabled: Boolean,
        @SerializedName(value = "polls")
        val pollsEnabled: Boolean,
        @SerializedName(value = "event_reminders_v4")
        val eventRemindersEnabled: Boolean,
        @SerializedName(value = "feature_announcements")
        val featureAnnouncementsEnabled: Boolean,
        @SerializedName(value = "scheduled_news")
        val scheduledNewsEnabled: Boolean,
        @SerializedName(value = "tracking_users")
        val trackingUsersEnabled: Boolean,
        @SerializedName(value = "activity_control")
        val activityControlEnabled: Boolean,
        @SerializedName(value = "advanced_user_deletion")
        val advancedUserDeletion: Boolean,
        @SerializedName(value = "acknowledgeable_news")
        val acknowledgeableNews: Boolean,
        @SerializedName(value = "search_v2")
        val searchV2: Boolean,
        @SerializedName(value = "search_feedback")
        val searchFeedback: Boolean,
        @SerializedName(value = "custom_menu")
        val customMenu: Boolean,
        @SerializedName(value = "task_management")
        val taskManagement: Boolean
)
