/*
 * Describes what the notification settings screen shows and how its toggles relate to notification
 * types. NotificationSettingsState carries the title, the rows and a pending error. screenToItems
 * picks which NotificationItem toggles belong to each SettingsScreen, and itemToTypes expands each
 * toggle into the NotificationType values it covers. A lookup goes from screen to items and then
 * from item to types, so one toggle can govern several types, as INVITATION_OR_CHANGES_ON_EVENT
 * does with five event alerts.
 */
package com.vallelix.ui.activities.settings.notification

import com.vallelix.model.NotificationType
import com.vallelix.model.NotificationType.ALERT_ADDED_TO_GROUPS
import com.vallelix.model.NotificationType.ALERT_ALSO_COMMENTED
import com.vallelix.model.NotificationType.ALERT_EVENT_CANCELED
import com.vallelix.model.NotificationType.ALERT_EVENT_DATE_TIME_CHANGED
import com.vallelix.model.NotificationType.ALERT_EVENT_DETAILS_CHANGED
import com.vallelix.model.NotificationType.ALERT_EVENT_INVITATION
import com.vallelix.model.NotificationType.ALERT_EVENT_LOCATION_CHANGED
import com.vallelix.model.NotificationType.ALERT_GROUP_INVITATION
import com.vallelix.model.NotificationType.ALERT_GROUP_MEMBERSHIP_APPROVAL
import com.vallelix.model.NotificationType.ALERT_GROUP_MEMBERSHIP_DENIAL
import com.vallelix.model.NotificationType.ALERT_GROUP_MEMBERSHIP_REQUEST
import com.vallelix.model.NotificationType.ALERT_MENTION
import com.vallelix.model.NotificationType.ALERT_NEW_COMMENT
import com.vallelix.model.NotificationType.ALERT_NEW_UPDATE_TO_USER
import com.vallelix.model.NotificationType.ALERT_POLL_CREATED
import com.vallelix.model.NotificationType.ALERT_POLL_ENDED
import com.vallelix.model.NotificationType.ALERT_REMOVED_FROM_GROUPS
import com.vallelix.model.NotificationType.NEWS
import com.vallelix.model.NotificationType.NEW_TIMELINE_UPDATE
import com.vallelix.model.NotificationType.PRIVATE_MESSAGE
import com.vallelix.ui.activities.settings.notification.NotificationItem.ADDED_TO_OR_REMOVED_FROM_GROUP
import com.vallelix.ui.activities.settings.notification.NotificationItem.APPROVAL_OR_DENIAL_OF_GROUP_MEMBERSHIP_REQUEST
import com.vallelix.ui.activities.settings.notification.NotificationItem.INVITATION_OR_CHANGES_ON_EVENT
import com.vallelix.ui.activities.settings.notification.NotificationItem.MENTION
import com.vallelix.ui.activities.settings.notification.NotificationItem.NEW_COMMENT_ON_COMMENT
import com.vallelix.ui.activities.settings.notification.NotificationItem.NEW_COMMENT_ON_UPDATE
import com.vallelix.ui.activities.settings.notification.NotificationItem.NEW_INVITATION_FOR_GROUP
import com.vallelix.ui.activities.settings.notification.NotificationItem.NEW_NEWS_ON_NETWORK
import com.vallelix.ui.activities.settings.notification.NotificationItem.NEW_PRIVATE_MESSAGE
import com.vallelix.ui.activities.settings.notification.NotificationItem.NEW_UPDATE_ON_PROFILE
import com.vallelix.ui.activities.settings.notification.NotificationItem.NEW_UPDATE_ON_TIMELINE
import com.vallelix.ui.activities.settings.notification.NotificationItem.POLL_CHANGES
import com.vallelix.ui.activities.settings.notification.NotificationItem.REQUEST_TO_JOIN_GROUP_I_MANAGE
import com.vallelix.ui.activities.settings.notification.SettingsScreen.CONVERSATION
import com.vallelix.ui.activities.settings.notification.SettingsScreen.NETWORK
import com.vallelix.ui.activities.settings.notification.SettingsScreen.UPDATES
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

/**
 * Immutable snapshot of the screen. Its identity comes from a UiStateWithIdDelegate built whenever
 * an instance is constructed. Because that delegate sits outside the constructor, it takes no part
 * in equals, hashCode or copy, and each copy gets a new delegate.
 */
data class NotificationSettingsState(
    val title: String,
    val items: List<NotificationSettingUiModel>,
    val error: OneShot<Throwable>,
) : UiStateWithId by UiStateWithIdDelegate()

/**
 * Groups the toggles by screen: UPDATES has 2, CONVERSATION 4 and NETWORK 7, 13 in all, and each
 * item appears under only one screen. mapOf keeps insertion order, and each list keeps the order
 * written here. A SettingsScreen with no entry gets null from get.
 */
val screenToItems = mapOf<SettingsScreen, List<NotificationItem>>(
    UPDATES to listOf(
        NEW_UPDATE_ON_PROFILE,
        NEW_UPDATE_ON_TIMELINE,
    ),
    CONVERSATION to listOf(
        NEW_COMMENT_ON_UPDATE,
        NEW_COMMENT_ON_COMMENT,
        NEW_PRIVATE_MESSAGE,
        MENTION,
    ),
    NETWORK to listOf(
        NEW_NEWS_ON_NETWORK,
        NEW_INVITATION_FOR_GROUP,
        APPROVAL_OR_DENIAL_OF_GROUP_MEMBERSHIP_REQUEST,
        ADDED_TO_OR_REMOVED_FROM_GROUP,
        REQUEST_TO_JOIN_GROUP_I_MANAGE,
        INVITATION_OR_CHANGES_ON_EVENT,
        POLL_CHANGES,
    ),
)

/**
 * Has an entry for every one of the 13 items in screenToItems. Most items map to one type, but
 * four cover several: both membership outcomes, both group add and remove, five event alerts and
 * two poll alerts. Traced for NETWORK, its 7 items expand to 1+1+2+2+1+5+2 = 14 types. UPDATES and
 * CONVERSATION map one type per item. A toggle added to screenToItems without an entry here gets
 * null from get.
 */
val itemToTypes =
    mapOf<NotificationItem, List<NotificationType>>(
        NEW_UPDATE_ON_PROFILE to listOf(ALERT_NEW_UPDATE_TO_USER),
        NEW_UPDATE_ON_TIMELINE to listOf(NEW_TIMELINE_UPDATE),
        NEW_COMMENT_ON_UPDATE to listOf(ALERT_NEW_COMMENT),
        NEW_COMMENT_ON_COMMENT to listOf(ALERT_ALSO_COMMENTED),
        NEW_PRIVATE_MESSAGE to listOf(PRIVATE_MESSAGE),
        MENTION to listOf(ALERT_MENTION),
        NEW_NEWS_ON_NETWORK to listOf(NEWS),
        NEW_INVITATION_FOR_GROUP to listOf(ALERT_GROUP_INVITATION),
        APPROVAL_OR_DENIAL_OF_GROUP_MEMBERSHIP_REQUEST to listOf(ALERT_GROUP_MEMBERSHIP_APPROVAL, ALERT_GROUP_MEMBERSHIP_DENIAL),
        ADDED_TO_OR_REMOVED_FROM_GROUP to listOf(ALERT_ADDED_TO_GROUPS, ALERT_REMOVED_FROM_GROUPS),
        REQUEST_TO_JOIN_GROUP_I_MANAGE to listOf(ALERT_GROUP_MEMBERSHIP_REQUEST),
        INVITATION_OR_CHANGES_ON_EVENT to listOf(
            ALERT_EVENT_CANCELED,
            ALERT_EVENT_DATE_TIME_CHANGED,
            ALERT_EVENT_DETAILS_CHANGED,
            ALERT_EVENT_INVITATION,
            ALERT_EVENT_LOCATION_CHANGED,
        ),
        POLL_CHANGES to listOf(
            ALERT_POLL_CREATED,
            ALERT_POLL_ENDED,
        ),
    )
