/*
 * Gson maps alert JSON onto the immutable Alert record, with EID, _embedded and read renamed by
 * SerializedName and alertType chosen from snake_case strings. Related objects sit either directly
 * in author and comment or in the mutable Embedded holder, and withIsRead yields an updated copy
 * instead of changing the alert.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName
import org.threeten.bp.ZonedDateTime

/**
 * eid and type satisfy IApiObject, and the other fields keep their Kotlin names as JSON keys.
 */
data class Alert(
    @SerializedName("EID")
    override val eid: String,
    override val type: String,
    @SerializedName("_embedded")
    val embedded: Embedded?,
    val author: User?,
    val comment: Message?,
    val alertType: AlertType?,
    @SerializedName("read")
    val isRead: Boolean,
    val body: String?,
    val appData: String?,
    val created: ZonedDateTime,
    val numOriginators: Int,
    val numCoalesced: Int,
    val minutesBefore: Long
) : IApiObject {
    /**
     * All fields are nullable vars, so any linked object may be missing from the payload.
     */
    class Embedded(
        var app: Application?,
        var message: Message?,
        var originators: List<User>?,
        var group: Group?,
        var groups: List<Group>?
    )

    /**
     * copy is shallow: the new Alert shares embedded, author and the other references with this
     * one and differs only in isRead.
     */
    fun withIsRead(isRead: Boolean) = this.copy(isRead = isRead)

    /**
     * Each constant reads from the string in its SerializedName, so the Kotlin name can differ, as
     * with message_unpinned for ALERT_MESSAGE_UNPINNED, and Gson gives a null alertType for a
     * string not listed.
     */
    enum class AlertType {
        @SerializedName("also_commented")
        ALSO_COMMENTED,
        @SerializedName("like")
        LIKE,
        @SerializedName("mention")
        MENTION,
        @SerializedName("new_comment")
        NEW_COMMENT,
        @SerializedName("new_update_to_user")
        NEW_UPDATE_TO_USER,
        @SerializedName("message_unpinned")
        ALERT_MESSAGE_UNPINNED,
        @SerializedName("message_pin_changed")
        ALERT_MESSAGE_PIN_CHANGED,
        @SerializedName("added_to_groups")
        ADDED_TO_GROUPS,
        @SerializedName("group_invitation")
        GROUP_INVITATION,
        @SerializedName("group_invitation_acceptation")
        GROUP_INVITATION_ACCEPTATION,
        @SerializedName("group_invitation_declination")
        GROUP_INVITATION_DECLINATION,
        @SerializedName("group_membership_request")
        GROUP_MEMBERSHIP_REQUEST,
        @SerializedName("group_membership_approval")
        GROUP_MEMBERSHIP_APPROVAL,
        @SerializedName("group_membership_denial")
        GROUP_MEMBERSHIP_DENIAL,
        @SerializedName("removed_from_groups")
        REMOVED_FROM_GROUPS,
        @SerializedName("orphaned_group")
        ORPHANED_GROUP,
        @SerializedName("app")
        APP,
        @SerializedName("message_activity_comment")
        MESSAGE_ACTIVITY_COMMENT,
        @SerializedName("video_processing_complete")
        VIDEO_PROCESSING_COMPLETE,
        @SerializedName("event_invitation")
        EVENT_INVITATION,
        @SerializedName("event_canceled")
        EVENT_CANCELED,
        @SerializedName("event_date_time_changed")
        EVENT_DATE_TIME_CHANGED,
        @SerializedName("event_location_changed")
        EVENT_LOCATION_CHANGED,
        @SerializedName("event_details_changed")
        EVENT_DETAILS_CHANGED,
        @SerializedName("event_reminder_notification")
        EVENT_REMINDER_NOTIFICATION,
        @SerializedName("poll_created")
        ALERT_POLL_CREATED,
        @SerializedName("poll_ended")
        ALERT_POLL_ENDED,
        @SerializedName("scheduled_news_published")
        SCHEDULED_NEWS_PUBLISHED,
    }
}
