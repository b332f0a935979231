/*
 * Turns screen requests for group notification settings into actions posted to the interactor and
 * folds the interactor's results into one immutable screen state. Loading posts a title request, a
 * subscription and the first page. The reducer turns each loaded group and its collection type
 * into an item row, and adds a header row for the all-groups status when that status is known.
 * Toggle calls post enable, disable or configure-all actions based on the status a row currently
 * shows.
 */
package com.vallelix.ui.fragments.settings.notification.group

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.model.domain.LocalizedGroupType
import com.vallelix.ui.activities.settings.notification.NotificationSettingMapper
import com.vallelix.util.GroupUtil
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import okhttp3.internal.toImmutableList
import javax.inject.Inject

class GroupNotificationSettingsViewModel @Inject constructor(
    interactor: GroupNotificationSettingsInteractor,
    private val notificationSettingMapper: NotificationSettingMapper,
    @UiScheduler uischeduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<GroupNotificationSettingsAction, GroupNotificationSettingsResult, GroupNotificationSettingsState>(interactor, uischeduler, computationScheduler) {

    /**
     * Set by the first initGroups call so that later calls post no actions; loadGroups itself has
     * no such guard.
     */
    private var isInited = false

    /**
     * Starts with no items, no pending error and an empty title until results arrive.
     */
    override fun getDefaultState(): GroupNotificationSettingsState = GroupNotificationSettingsState(emptyList(), true, false, OneShot.empty(), "")

    override fun stateReducer() = { state: GroupNotificationSettingsState, result: GroupNotificationSettingsResult ->
        when (result) {
            is GroupNotificationSettingsResult.ItemsLoaded -> state.copy(
                items = result.items.map { toNotificationUiModel(it.first, result.loadingInProgress.contains(it.first.eid), it.second) }
                    .let {
                        // The header is added only when the all-selected status is non-null and
                        // there is at least one item. For example, three groups with status
                        // ENABLED give four rows with the header first. A null status or an empty
                        // list leaves only the item rows. This check is also what keeps the !! in
                        // toNotificationHeaderUiModel from throwing.
                        if (result.groupsAllSelected.second != null && result.items.isNotEmpty()) {
                            it.toMutableList<GroupNotificationUiModel>()
                                .apply { this.add(0, toNotificationHeaderUiModel(result.groupsAllSelected, result.localizedGroupType)) }
                                .toImmutableList()
                        } else {
                            it
                        }
                    }
            )
            is GroupNotificationSettingsResult.TitleLoaded -> state.copy(title = notificationSettingMapper.mapPageTitle(result.localizedGroupType))
            is GroupNotificationSettingsResult.Error -> state.copy(error = OneShot(result.error))
            is GroupNotificationSettingsResult.HasMoreChanged -> state.copy(isLastPage = !result.hasMore)
            GroupNotificationSettingsResult.LoadingStarted -> state.copy(isLoading = true)
            GroupNotificationSettingsResult.LoadingFinished -> state.copy(isLoading = false)
            // Enable and disable results leave the state as it is; row statuses change only
            // through a later ItemsLoaded.
            GroupNotificationSettingsResult.NotificationDisabled -> state
            GroupNotificationSettingsResult.NotificationEnabled -> state
        }
    }

    /**
     * The flag is set after the check, so only the first call loads, whatever its arguments.
     */
    fun initGroups(networkEid: String, groupsType: GroupsCollectionType) {
        if (!isInited) {
            loadGroups(networkEid, groupsType)
        }
        isInited = true
    }

    /**
     * Posts three actions in a fixed order: the title, then the subscription, then page 0 with the
     * given query. This means any call restarts paging from the first page.
     */
    fun loadGroups(networkEid: String, groupsType: GroupsCollectionType, searchQuery: String = "") {
        postAction(GroupNotificationSettingsAction.LoadTitle(networkEid, groupsType))
        postAction(GroupNotificationSettingsAction.Subscribe(networkEid, groupsType))
        postAction(GroupNotificationSettingsAction.LoadMore(networkEid, groupsType, 0, searchQuery))
    }

    /**
     * The page number is passed through unchanged, so the caller must track which page comes next.
     */
    fun loadMore(networkEid: String, groupsCollectionType: GroupsCollectionType, pageNumber: Int, searchQuery: String = "") {
        postAction(GroupNotificationSettingsAction.LoadMore(networkEid, groupsCollectionType, pageNumber, searchQuery))
    }

    fun configureNotification(
        networkEid: String,
        groupEid: String,
        currentStatus: GroupNotificationUiModel.NotificationStatus,
        type: GroupsCollectionType,
    ) {
        // The action posted is the opposite of the current status: ENABLED posts a disable and
        // DISABLED posts an enable. Rows that are in progress or neutral ignore the request.
        when (currentStatus) {
            GroupNotificationUiModel.NotificationStatus.ENABLED -> {
                postAction(GroupNotificationSettingsAction.DisableNotification(networkEid, groupEid, type))
            }
            GroupNotificationUiModel.NotificationStatus.DISABLED -> {
                postAction(GroupNotificationSettingsAction.EnableNotification(networkEid, groupEid, type))
            }
            GroupNotificationUiModel.NotificationStatus.IN_PROGRESS, GroupNotificationUiModel.NotificationStatus.NEUTRAL -> {
                //no-op
            }
        }
    }

    /**
     * Header overload. Only IN_PROGRESS returns early. Every other status, NEUTRAL included, is
     * sent as the current state, and the interactor decides what to switch to.
     */
    fun configureNotification(networkEid: String, type: GroupsCollectionType, currentStatus: GroupNotificationUiModel.NotificationStatus) {
        if (currentStatus == GroupNotificationUiModel.NotificationStatus.IN_PROGRESS) return

        postAction(GroupNotificationSettingsAction.ConfigureAllNotifications(networkEid, type, currentStatus.toModel()))
    }

    /**
     * Maps each UI status to the AllSelectedResult constant of the same name.
     */
    private fun GroupNotificationUiModel.NotificationStatus.toModel(): AllSelectedResult {
        return when (this) {
            GroupNotificationUiModel.NotificationStatus.ENABLED -> AllSelectedResult.ENABLED
            GroupNotificationUiModel.NotificationStatus.DISABLED -> AllSelectedResult.DISABLED
            GroupNotificationUiModel.NotificationStatus.IN_PROGRESS -> AllSelectedResult.IN_PROGRESS
            GroupNotificationUiModel.NotificationStatus.NEUTRAL -> AllSelectedResult.NEUTRAL
        }
    }

    /**
     * Inverse of toModel, used for the header's status.
     */
    private fun AllSelectedResult.toUiModel(): GroupNotificationUiModel.NotificationStatus {
        return when (this) {
            AllSelectedResult.NEUTRAL -> GroupNotificationUiModel.NotificationStatus.NEUTRAL
            AllSelectedResult.ENABLED -> GroupNotificationUiModel.NotificationStatus.ENABLED
            AllSelectedResult.DISABLED -> GroupNotificationUiModel.NotificationStatus.DISABLED
            AllSelectedResult.IN_PROGRESS -> GroupNotificationUiModel.NotificationStatus.IN_PROGRESS
        }
    }

    /**
     * pair.second is non-null here only because the reducer checks it before calling.
     */
    private fun toNotificationHeaderUiModel(
        pair: Pair<GroupsCollectionType, AllSelectedResult?>,
        localizedGroupType: LocalizedGroupType?,
    ): GroupNotificationUiModel.GroupNotificationHeaderUiModel =
        GroupNotificationUiModel.GroupNotificationHeaderUiModel(
            notificationStatus = pair.second!!.toUiModel(),
            groupCollectionType = pair.first,
            text = notificationSettingMapper.mapCollectionTypeToHeader(pair.first, localizedGroupType),
        )

    private fun toNotificationUiModel(
        model: GroupModel,
        inProgress: Boolean,
        type: GroupsCollectionType
    ) = GroupNotificationUiModel.GroupNotificationItemUiModel(
        groupEid = model.eid,
        name = when (type) {
            // For business-unit search results, the parent name is put in front of the group name.
            // For example, parent "Sales" and name "North" give "Sales - North". Without a parent,
            // only the name is shown.
            GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH -> StringBuilder()
                .append(model.parent?.let { parent -> "${parent.name} - " } ?: "")
                .append(model.name)
                .toString()
            else -> model.name
        },
        groupType = model.groupType,
        groupCollectionType = type,
        avatar = GroupUtil.getEmblemUrlByGroupType(model).orEmpty(),
        notificationStatus = when {
            // A pending operation takes precedence over the stored flag. Missing metadata or a
            // flag that is not true both give DISABLED.
            inProgress -> GroupNotificationUiModel.NotificationStatus.IN_PROGRESS
            model.endUserMetadata?.notificationsEnabled == true -> GroupNotificationUiModel.NotificationStatus.ENABLED
            else -> GroupNotificationUiModel.NotificationStatus.DISABLED
        }
    )
}
