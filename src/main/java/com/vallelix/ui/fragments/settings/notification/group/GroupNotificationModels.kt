/*
 * Models of a group notification settings screen: list rows, the actions the screen posts, the
 * results it gets back and the state it renders. The rows are an "all groups" header per
 * collection and one row per group. MetaWrapper turns a collection's opted-out count into one
 * AllSelectedResult. ConfigureAllNotifications carries that value as the current status, and
 * ItemsLoaded reports it per collection. The min and max extensions give the meta with no group or
 * with every group opted out.
 */
package com.vallelix.ui.fragments.settings.notification.group

import com.vallelix.model.GroupsCollection
import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.model.domain.LocalizedGroupType
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot
import java.io.Serializable

/**
 * Rows of the list, each carrying its own NotificationStatus and the collection type it belongs
 * to.
 */
sealed class GroupNotificationUiModel {
    /** Serializable: it travels in diff payload bundles. */
    enum class NotificationStatus : Serializable { ENABLED, DISABLED, NEUTRAL, IN_PROGRESS }

    /** The "all groups" row of a collection. */
    data class GroupNotificationHeaderUiModel(
        val notificationStatus: NotificationStatus,
        val groupCollectionType: GroupsCollectionType,
        val text: String
    ) : GroupNotificationUiModel()

    /**
     * groupCollectionType ties the row to the collection it was loaded for, as it does for the
     * header.
     */
    data class GroupNotificationItemUiModel(
        val groupEid: String,
        val name: String,
        val groupType: GroupType,
        val groupCollectionType: GroupsCollectionType,
        val avatar: String,
        val notificationStatus: NotificationStatus
    ) : GroupNotificationUiModel()
}

sealed class GroupNotificationSettingsAction {
    /**
     * Pages further into one collection. offset and search are passed on as given.
     */
    data class LoadMore(val networkEid: String, val groupsType: GroupsCollectionType, val offset: Int, val search: String) : GroupNotificationSettingsAction()
    data class Subscribe(val networkEid: String, val groupsType: GroupsCollectionType) : GroupNotificationSettingsAction()
    data class EnableNotification(val networkEid: String, val groupEid: String, val groupsType: GroupsCollectionType) : GroupNotificationSettingsAction()
    data class DisableNotification(val networkEid: String, val groupEid: String, val groupsType: GroupsCollectionType) : GroupNotificationSettingsAction()
    /**
     * Carries the collection's AllSelectedResult at the moment of the request, next to the
     * collection type.
     */
    data class ConfigureAllNotifications(val networkEid: String, val type: GroupsCollectionType, val currentStatus: AllSelectedResult) : GroupNotificationSettingsAction()
    data class LoadTitle(val networkEid: String, val groupsType: GroupsCollectionType) : GroupNotificationSettingsAction()
}

/**
 * ItemsLoaded pairs each group with its collection. Its all-selected status may be null, and so
 * may the localized group type.
 */
sealed class GroupNotificationSettingsResult {
    /** loadingInProgress: eids of the groups whose setting is being changed. */
    data class ItemsLoaded(
        val items: List<Pair<GroupModel, GroupsCollectionType>>,
        val loadingInProgress: Collection<String>,
        val groupsAllSelected: Pair<GroupsCollectionType, AllSelectedResult?>,
        val localizedGroupType: LocalizedGroupType?
    ) : GroupNotificationSettingsResult()
    data class TitleLoaded(val localizedGroupType: LocalizedGroupType?) : GroupNotificationSettingsResult()
    data class Error(val error: Throwable) : GroupNotificationSettingsResult()
    data class HasMoreChanged(val hasMore: Boolean) : GroupNotificationSettingsResult()
    object LoadingStarted : GroupNotificationSettingsResult()
    object LoadingFinished : GroupNotificationSettingsResult()
    object NotificationEnabled : GroupNotificationSettingsResult()
    object NotificationDisabled : GroupNotificationSettingsResult()
}

/**
 * isLoading starts true, so a fresh state shows loading until a result says otherwise. error and
 * title have no defaults. A new UiStateWithIdDelegate is made for each instance, copy() included.
 */
data class GroupNotificationSettingsState(
    val items: List<GroupNotificationUiModel>,
    val isLoading: Boolean = true,
    val isLastPage: Boolean = false,
    val error: OneShot<Throwable>,
    val title: String
) : UiStateWithId by UiStateWithIdDelegate()

/** Whether all groups of a collection get notifications. */
enum class AllSelectedResult { NEUTRAL, ENABLED, DISABLED, IN_PROGRESS }

/** A collection's meta, and whether a change of all its groups is under way. */
data class MetaWrapper(val meta: GroupsCollection.Meta, val inProgress: Boolean) {
    /**
     * The checks run in order. A change in progress wins over any count. A missing count or an
     * empty collection gives NEUTRAL, so total 0 never reads as ENABLED. Then, with total 10: 0
     * opted out gives ENABLED, 10 gives DISABLED and 4 gives NEUTRAL, since the groups are mixed.
     */
    fun toResult(): AllSelectedResult {
        val optedOut = meta.numOptedOut
        return when {
            inProgress -> AllSelectedResult.IN_PROGRESS
            optedOut == null || meta.total == 0 -> AllSelectedResult.NEUTRAL
            optedOut == 0 -> AllSelectedResult.ENABLED
            // >= also treats a count above total as all groups opted out.
            optedOut >= meta.total -> AllSelectedResult.DISABLED
            else -> AllSelectedResult.NEUTRAL
        }
    }
}

/** The meta with none of the groups opted out. */
fun GroupsCollection.Meta.min() = copy(numOptedOut = 0)

/** The meta with all of the groups opted out. */
fun GroupsCollection.Meta.max() = copy(numOptedOut = total)
