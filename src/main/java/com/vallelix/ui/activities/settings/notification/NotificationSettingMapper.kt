/*
 * Turns notification-settings enums and domain models into the localized strings and UI model
 * objects that the settings screens display. Every method reads its text through the injected
 * Context, so results follow that Context's resources at call time. No other state is kept, so
 * calls can come in any order. Group-related text depends on a nullable LocalizedGroupType, which
 * picks among parallel title and description resources such as business unit, department or store.
 * Private extension functions on NotificationItem, NotificationSection and PrivacyLevel do the
 * per-value lookups, and the public map methods wrap their results into NotificationSettingUiModel
 * subtypes.
 */
package com.vallelix.ui.activities.settings.notification

import android.content.Context
import com.vallelix.model.Device.PrivacyLevel
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.model.domain.LocalizedGroupType
import com.vallelix.model.domain.NotificationModel
import com.vallelix.usecase.model.notification.NotificationSettings.PrivacyLevel as UiPrivacyLevel
import javax.inject.Inject
import nl.vallelix.socrates.R

/**
 * The only field is the Context, used just for getString, so one instance can serve any number of
 * screens.
 */
class NotificationSettingMapper @Inject constructor(
    private val context: Context
) {

    /**
     * Expression-bodied when with no else, so a new SettingsScreen value must get a case here
     * before the code compiles. Each screen reuses the resource that the matching
     * NotificationSection title uses, for example UPDATES and NOTIFICATION_PUSH_UPDATE_TILE.
     */
    fun mapScreenToTitle(screen: SettingsScreen): String =
        when (screen) {
            SettingsScreen.UPDATES -> context.getString(R.string.NOTIFICATION_PUSH_UPDATE_TILE)
            SettingsScreen.CONVERSATION -> context.getString(R.string.NOTIFICATION_CONVERSATIONS_UPDATE_TILE)
            SettingsScreen.NETWORK -> context.getString(R.string.NOTIFICATION_NETWORK_UPDATE_TILE)
            SettingsScreen.PUSH_NOTIFICATIONS -> context.getString(R.string.SETTINGS_NOTIFICATIONS_ITEM_PUSH_TITLE)
            SettingsScreen.NOTIFICATIONS -> context.getString(R.string.SETTINGS_NOTIFICATIONS_TITLE)
            SettingsScreen.EMAIL -> context.getString(R.string.SETTINGS_NOTIFICATIONS_ITEM_EMAIL_TITLE)
        }

    /**
     * Title and subtitle come from the two private lookups, which both receive the same type. For
     * BUSINESS_UNITS or DEPARTMENTS the text depends only on type, and a null type gives two empty
     * strings. Every other section ignores type. Example: DEPARTMENTS with LOCATION yields
     * NOTIFICATION_TITLE_location over NOTIFICATION_DESCRIPTION_location.
     */
    fun mapNotificationSection(
        notificationSection: NotificationSection,
        type: LocalizedGroupType?
    ) = NotificationSettingUiModel.NotificationSectionUiModel(
        type = notificationSection,
        title = notificationSection.toTitle(type),
        subTitle = notificationSection.toDescription(type)
    )

    /**
     * The enabled flag passes through unchanged. Only the display text is derived, from
     * notificationItem through NotificationItem.toTitle.
     */
    fun mapNotificationModel(notificationModel: NotificationModel) =
        NotificationSettingUiModel.NotificationItemUiModel(
            item = notificationModel.notificationItem,
            enabled = notificationModel.enabled,
            text = notificationModel.notificationItem.toTitle()
        )

    /**
     * The title is the same for every level. Only level and levelText vary.
     */
    fun mapPrivacyLevel(level: PrivacyLevel) =
        NotificationSettingUiModel.PrivacyLevelUiModel(
            level = level.toUi(),
            title = context.getString(R.string.NOTIFICATION_SETTINGS_PRIVACY_TITLE),
            levelText = level.toDescription()
        )

    /**
     * MY_BASIC_GROUPS_STRUCTURED always gets the generic group description, whatever groupType is.
     * Any other collection type picks a description by groupType, falling back to an empty string.
     * Example: a non-structured collection with TEAM gives NOTIFICATION_DESCRIPTION_team, and with
     * null it gives "".
     */
    fun mapCollectionTypeToHeader(
        type: GroupsCollectionType,
        groupType: LocalizedGroupType?
    ): String =
        when (type) {
            GroupsCollectionType.MY_BASIC_GROUPS_STRUCTURED -> context.getString(R.string.NOTIFICATION_DESCRIPTION_group)
            else -> when (groupType) {
                LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.NOTIFICATION_DESCRIPTION_business_unit)
                LocalizedGroupType.DEPARTMENT -> context.getString(R.string.NOTIFICATION_DESCRIPTION_department)
                LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.NOTIFICATION_DESCRIPTION_local_department)
                LocalizedGroupType.DIVISION -> context.getString(R.string.NOTIFICATION_DESCRIPTION_division)
                LocalizedGroupType.LOCATION -> context.getString(R.string.NOTIFICATION_DESCRIPTION_location)
                LocalizedGroupType.STORE -> context.getString(R.string.NOTIFICATION_DESCRIPTION_store)
                LocalizedGroupType.TEAM -> context.getString(R.string.NOTIFICATION_DESCRIPTION_team)
                LocalizedGroupType.REGION -> context.getString(R.string.NOTIFICATION_DESCRIPTION_region)
                else -> ""
            }
        }

    /**
     * This when has no else yet compiles, so the eight listed values cover every non-null
     * LocalizedGroupType. The else branches in the other lookups are therefore reached only for
     * null. Here null instead falls back to the generic group title.
     */
    fun mapPageTitle(type: LocalizedGroupType?): String =
        when (type) {
            LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.NOTIFICATION_TITLE_business_unit)
            LocalizedGroupType.DEPARTMENT -> context.getString(R.string.NOTIFICATION_TITLE_department)
            LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.NOTIFICATION_TITLE_local_department)
            LocalizedGroupType.DIVISION -> context.getString(R.string.NOTIFICATION_TITLE_division)
            LocalizedGroupType.LOCATION -> context.getString(R.string.NOTIFICATION_TITLE_location)
            LocalizedGroupType.STORE -> context.getString(R.string.NOTIFICATION_TITLE_store)
            LocalizedGroupType.TEAM -> context.getString(R.string.NOTIFICATION_TITLE_team)
            LocalizedGroupType.REGION -> context.getString(R.string.NOTIFICATION_TITLE_region)
            null -> context.getString(R.string.NOTIFICATION_TITLE_group)
        }

    /**
     * No else branch, so each new NotificationItem value needs a label here. The resource names do
     * not mirror the item names; for example, NEW_COMMENT_ON_UPDATE shows the OWN_UPDATES title.
     */
    private fun NotificationItem.toTitle(): String =
        when (this) {
            NotificationItem.NEW_UPDATE_ON_PROFILE -> context.getString(R.string.NOTIFICATION_SETTINGS_NEW_UPDATES_PROFILE_TITLE)
            NotificationItem.NEW_UPDATE_ON_TIMELINE -> context.getString(R.string.NOTIFICATION_SETTINGS_NEW_UPDATES_TITLE)
            NotificationItem.NEW_COMMENT_ON_UPDATE -> context.getString(R.string.NOTIFICATION_SETTINGS_OWN_UPDATES_TITLE)
            NotificationItem.NEW_COMMENT_ON_COMMENT -> context.getString(R.string.NOTIFICATION_SETTINGS_OTHER_UPDATES_TITLE)
            NotificationItem.NEW_PRIVATE_MESSAGE -> context.getString(R.string.NOTIFICATION_SETTINGS_PRIVATE_MESSAGES_TITLE)
            NotificationItem.MENTION -> context.getString(R.string.NOTIFICATION_SETTINGS_MENTION_TITLE)
            NotificationItem.NEW_NEWS_ON_NETWORK -> context.getString(R.string.NOTIFICATION_SETTINGS_NEWS_TITLE)
            NotificationItem.NEW_INVITATION_FOR_GROUP -> context.getString(R.string.NOTIFICATION_SETTINGS_GROUP_INVITATION)
            NotificationItem.APPROVAL_OR_DENIAL_OF_GROUP_MEMBERSHIP_REQUEST -> context.getString(R.string.NOTIFICATION_SETTINGS_GROUP_APPROVE_DENIAL)
            NotificationItem.ADDED_TO_OR_REMOVED_FROM_GROUP -> context.getString(R.string.NOTIFICATION_SETTINGS_GROUP_REMOVAL)
            NotificationItem.REQUEST_TO_JOIN_GROUP_I_MANAGE -> context.getString(R.string.NOTIFICATION_SETTINGS_GROUP_ADMIN_JOIN_REQUEST)
            NotificationItem.INVITATION_OR_CHANGES_ON_EVENT -> context.getString(R.string.NOTIFICATION_SETTINGS_EVENT_TITLE)
            NotificationItem.POLL_CHANGES -> context.getString(R.string.NOTIFICATION_SETTINGS_POLL_TITLE)
        }

    /**
     * BUSINESS_UNITS and DEPARTMENTS share one branch, so their title comes from the type
     * argument, not from the section. With type REGION, both show NOTIFICATION_TITLE_region. These
     * are the same resources mapPageTitle uses, except that null gives "" here rather than the
     * group title.
     */
    private fun NotificationSection.toTitle(type: LocalizedGroupType?): String =
        when (this) {
            // The inner else catches only a null type, leaving the title empty.
            NotificationSection.BUSINESS_UNITS, NotificationSection.DEPARTMENTS -> {
                when (type) {
                    LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.NOTIFICATION_TITLE_business_unit)
                    LocalizedGroupType.DEPARTMENT -> context.getString(R.string.NOTIFICATION_TITLE_department)
                    LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.NOTIFICATION_TITLE_local_department)
                    LocalizedGroupType.DIVISION -> context.getString(R.string.NOTIFICATION_TITLE_division)
                    LocalizedGroupType.LOCATION -> context.getString(R.string.NOTIFICATION_TITLE_location)
                    LocalizedGroupType.STORE -> context.getString(R.string.NOTIFICATION_TITLE_store)
                    LocalizedGroupType.TEAM -> context.getString(R.string.NOTIFICATION_TITLE_team)
                    LocalizedGroupType.REGION -> context.getString(R.string.NOTIFICATION_TITLE_region)
                    else -> ""
                }
            }
            // GROUPS ignores type and always uses the generic group title.
            NotificationSection.GROUPS -> context.getString(R.string.NOTIFICATION_TITLE_group)
            NotificationSection.UPDATES -> context.getString(R.string.NOTIFICATION_PUSH_UPDATE_TILE)
            NotificationSection.CONVERSATIONS -> context.getString(R.string.NOTIFICATION_CONVERSATIONS_UPDATE_TILE)
            NotificationSection.NETWORK -> context.getString(R.string.NOTIFICATION_NETWORK_UPDATE_TILE)
            NotificationSection.PUSH_NOTIFICATIONS -> context.getString(R.string.SETTINGS_NOTIFICATIONS_ITEM_PUSH_TITLE)
            NotificationSection.EMAIL_NOTIFICATIONS -> context.getString(R.string.SETTINGS_NOTIFICATIONS_ITEM_EMAIL_TITLE)
            NotificationSection.DND -> context.getString(R.string.SETTINGS_NOTIFICATIONS_ITEM_DND_TITLE)
        }

    /**
     * Same structure as toTitle, using the DESCRIPTION resources. The BUSINESS_UNITS and
     * DEPARTMENTS branch matches mapCollectionTypeToHeader for non-structured collections,
     * including "" for a null type.
     */
    private fun NotificationSection.toDescription(type: LocalizedGroupType?): String =
        when (this) {
            NotificationSection.BUSINESS_UNITS, NotificationSection.DEPARTMENTS -> {
                when (type) {
                    LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.NOTIFICATION_DESCRIPTION_business_unit)
                    LocalizedGroupType.DEPARTMENT -> context.getString(R.string.NOTIFICATION_DESCRIPTION_department)
                    LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.NOTIFICATION_DESCRIPTION_local_department)
                    LocalizedGroupType.DIVISION -> context.getString(R.string.NOTIFICATION_DESCRIPTION_division)
                    LocalizedGroupType.LOCATION -> context.getString(R.string.NOTIFICATION_DESCRIPTION_location)
                    LocalizedGroupType.STORE -> context.getString(R.string.NOTIFICATION_DESCRIPTION_store)
                    LocalizedGroupType.TEAM -> context.getString(R.string.NOTIFICATION_DESCRIPTION_team)
                    LocalizedGroupType.REGION -> context.getString(R.string.NOTIFICATION_DESCRIPTION_region)
                    else -> ""
                }
            }
            NotificationSection.GROUPS -> context.getString(R.string.NOTIFICATION_DESCRIPTION_group)
            NotificationSection.UPDATES -> context.getString(R.string.NOTIFICATION_PUSH_UPDATE_DESCRIPTION)
            NotificationSection.CONVERSATIONS -> context.getString(R.string.NOTIFICATION_CONVERSATIONS_UPDATE_DESCRIPTION)
            NotificationSection.NETWORK -> context.getString(R.string.NOTIFICATION_NETWORK_UPDATE_DESCRIPTION)
            NotificationSection.PUSH_NOTIFICATIONS -> context.getString(R.string.SETTINGS_NOTIFICATIONS_ITEM_PUSH_DESCRIPTION)
            NotificationSection.EMAIL_NOTIFICATIONS -> context.getString(R.string.SETTINGS_NOTIFICATIONS_ITEM_EMAIL_DESCRIPTION)
            NotificationSection.DND -> context.getString(R.string.SETTINGS_NOTIFICATIONS_ITEM_DND_DESCRIPTION)
        }

    /**
     * Supplies levelText for mapPrivacyLevel. Each level reads its own PRIVACY_*_TITLE resource,
     * while the title shown with it stays the shared privacy title.
     */
    private fun PrivacyLevel.toDescription(): String =
        when (this) {
            PrivacyLevel.LOW -> context.getString(R.string.PRIVACY_LOW_TITLE)
            PrivacyLevel.MEDIUM -> context.getString(R.string.PRIVACY_MEDIUM_TITLE)
            PrivacyLevel.HIGH -> context.getString(R.string.PRIVACY_HIGH_TITLE)
        }

    /**
     * Converts the device PrivacyLevel into the use-case enum imported as UiPrivacyLevel. A higher
     * privacy level maps to a value that shows less: LOW shows all, MEDIUM only the author, HIGH
     * nothing. There is no else branch, so each new level needs a mapping here.
     */
    private fun PrivacyLevel.toUi(): UiPrivacyLevel =
        when (this) {
            PrivacyLevel.LOW -> UiPrivacyLevel.SHOW_ALL
            PrivacyLevel.MEDIUM -> UiPrivacyLevel.SHOW_AUTHOR
            PrivacyLevel.HIGH -> UiPrivacyLevel.SHOW_NOTHING
        }
}
