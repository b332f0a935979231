/*
 * Builds the display text of an Alert. A string resource id is chosen from AlertsStringProvider by
 * alert type, post type and originator count, then filled through SpannableStringFormatter with
 * bold names, titles, group names and counts. For most types an id of 0 means no text; the result
 * then falls back to the alert body and then to the unknown-alert string. No state is kept between
 * calls.
 */
package com.vallelix.util.alert

import android.content.Context
import android.text.SpannableString
import com.vallelix.extensions.toBold
import com.vallelix.model.Alert
import com.vallelix.model.Alert.AlertType
import com.vallelix.model.User
import com.vallelix.util.SpannableStringFormatter

/**
 * The text of an alert in the list: who did what to which item, names and titles in bold. Alerts
 * without a text of their own show their body, else a generic text.
 */
class CommonAlertsFormatter {
    private val strings = AlertsStringProvider()
    private val formatter = SpannableStringFormatter()

    fun getAlertText(context: Context, alert: Alert): SpannableString {
        // Embedded originators win when there are any. Otherwise the single author is used, or an
        // empty list if there is none.
        val originators = alert.embedded?.originators?.takeIf { it.isNotEmpty() } ?: listOfNotNull(alert.author)
        // numOriginators can exceed the embedded list, so the larger of the two counts is used.
        val count = maxOf(alert.numOriginators, originators.size)
        // At most two names are shown. Everyone else appears only as a number.
        val names = originators.take(2).map { it.displayName().toBold() }
        val message = alert.embedded?.message
        val postType = message?.messageType
        val title = message?.title.orEmpty().toBold()
        val group = alert.embedded?.group ?: alert.embedded?.groups?.firstOrNull()
        val groupName = group?.name.orEmpty().toBold()

        // One originator fills one name. Two embedded names fill both. Otherwise two names plus
        // the bold number of others are used: a count of 5 shows two names and "3". A count of 2
        // with one embedded name gives an empty second name and "0".
        fun byCount(id: Int): SpannableString? = id.takeIf { it != 0 }?.let {
            when {
                count <= 1 -> format(context, it, names.firstOrNull() ?: "")
                count == 2 && names.size == 2 -> format(context, it, names[0], names[1])
                else -> format(context, it, names.getOrElse(0) { "" }, names.getOrElse(1) { "" }, (count - 2).toString().toBold())
            }
        }

        // The first name goes first, followed by the extra arguments in order.
        fun byActor(id: Int, vararg more: CharSequence): SpannableString? =
            id.takeIf { it != 0 }?.let { format(context, it, names.firstOrNull() ?: "", *more) }

        val text = when (alert.alertType) {
            AlertType.NEW_COMMENT -> byCount(strings.getNewCommentId(postType, count))
            // A lone commenter who is also the post's author gets the author-commented text
            // instead.
            AlertType.ALSO_COMMENTED ->
                if (count == 1 && originators.first().eid == message?.embedded?.author?.eid) byActor(strings.getAuthorCommentedId(postType))
                else byCount(strings.getAlsoCommentedId(postType, count))
            // A like or mention on a comment uses "comment" in place of the post type.
            AlertType.LIKE -> byCount(strings.getLikedId(if (alert.comment != null) "comment" else postType, count))
            AlertType.MENTION -> byActor(strings.getMentionId(if (alert.comment != null) "comment" else postType))
            AlertType.NEW_UPDATE_TO_USER -> byActor(strings.getNewUpdateToUserId())
            AlertType.ALERT_MESSAGE_PIN_CHANGED -> byActor(strings.getPinChangedAlertId())
            AlertType.ALERT_MESSAGE_UNPINNED -> byActor(strings.getUnpinnedAlertId())
            AlertType.ADDED_TO_GROUPS -> {
                // Counts the groups beyond the first. With one group or none, the plain
                // added-to-group text is used.
                val others = alert.embedded?.groups.orEmpty().size - 1
                if (others > 0) byActor(strings.getAddedToGroupMoreId(group?.groupType), groupName, others.toString().toBold())
                else byActor(strings.getAddedToGroupId(group?.groupType), groupName)
            }
            AlertType.REMOVED_FROM_GROUPS -> byActor(strings.getRemovedFromGroupId(group?.groupType), groupName)
            AlertType.GROUP_INVITATION, AlertType.GROUP_INVITATION_ACCEPTATION, AlertType.GROUP_INVITATION_DECLINATION,
            AlertType.GROUP_MEMBERSHIP_REQUEST, AlertType.GROUP_MEMBERSHIP_APPROVAL, AlertType.GROUP_MEMBERSHIP_DENIAL ->
                byActor(strings.getGroupId(alert.alertType), groupName)
            AlertType.EVENT_INVITATION, AlertType.EVENT_CANCELED, AlertType.EVENT_DATE_TIME_CHANGED,
            AlertType.EVENT_LOCATION_CHANGED, AlertType.EVENT_DETAILS_CHANGED -> byActor(strings.getEventId(alert.alertType), title)
            AlertType.MESSAGE_ACTIVITY_COMMENT ->
                if (count > 1) byActor(strings.getActivityCommentOthersId(postType), (count - 1).toString().toBold())
                else strings.getActivityCommentId(postType).takeIf { it != 0 }?.let {
                    // The quantity string is chosen and filled by numCoalesced, not by the
                    // originator count.
                    formatter.formatSpannableString(context.resources.getQuantityString(it, alert.numCoalesced), alert.numCoalesced.toString().toBold())
                }
            // Unlike the other branches, this id is not checked for 0, and no originator is filled
            // in.
            AlertType.VIDEO_PROCESSING_COMPLETE -> format(context, strings.getVideoProcessedId())
            else -> null
        }
        // A null from the branch above, meaning an unhandled type or an id of 0, falls back to a
        // non-blank body, then to the generic text.
        return text
            ?: alert.body?.takeIf { it.isNotBlank() }?.let { SpannableString(it) }
            ?: format(context, strings.getUnknownAlertId())
    }

    private fun format(context: Context, id: Int, vararg args: CharSequence) =
        formatter.formatSpannableString(context.getString(id), *args)

    /**
     * fullName wins. Otherwise first and family name are joined, skipping a missing part; with
     * both missing the name is empty.
     */
    private fun User.displayName() = fullName ?: listOfNotNull(name?.firstName, name?.familyName).joinToString(" ")
}
