/*
 * Lists the groups of one collection type. Each row is marked with the user's membership and the
 * action it offers. initGroups loads once; loadGroups and loadMore post fresh or paged loads with
 * the search text. Join and leave go to the interactor as actions. The reducer maps each loaded
 * group through toUiModel and turns join, leave and request results into snackbar types.
 */
package com.vallelix.viewmodel.groups

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.GroupPermission
import com.vallelix.model.domain.GroupRole
import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.ui.models.GroupItemUiModel
import com.vallelix.ui.models.MembershipType
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class GroupsListViewModel @Inject constructor(
    interactor: GroupsListInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<GroupsListAction, GroupsListResult, GroupsListState>(interactor, uiScheduler, computationScheduler) {

    /**
     * The first initGroups call sets this, so later calls do not reload.
     */
    private var isInited = false

    override val defaultState: GroupsListState
        get() = GroupsListState(emptyList(), isLastPage = false, isLoading = true, showSnackbar = OneShot.empty(), error = OneShot.empty())

    /**
     * ItemsLoaded marks a group as request-in-progress when its eid is in the result's set.
     */
    override fun stateReducer(): (GroupsListState, GroupsListResult) -> GroupsListState = { state, result ->
        when (result) {
            is GroupsListResult.ItemsLoaded ->
                state.copy(items = result.groups.map { (group, type) -> group.toUiModel(type, group.eid in result.joinRequestsInProgress) })
            is GroupsListResult.HasMoreChanged -> state.copy(isLastPage = !result.hasMore)
            is GroupsListResult.Error -> state.copy(isLoading = false, error = OneShot(result.throwable))
            GroupsListResult.LoadingStarted -> state.copy(isLoading = true)
            GroupsListResult.LoadingFinished -> state.copy(isLoading = false)
            GroupsListResult.JoinedGroup -> state.copy(showSnackbar = OneShot(GroupsListState.SnackbarType.JOINED))
            GroupsListResult.LeftGroup -> state.copy(showSnackbar = OneShot(GroupsListState.SnackbarType.LEFT))
            GroupsListResult.RequestedMembershipGroup -> state.copy(showSnackbar = OneShot(GroupsListState.SnackbarType.REQUEST_SENT))
        }
    }

    /**
     * Organisational groups are not joined or left here: a business unit list leads on to its
     * departments, the others show no action.
     */
    private fun GroupModel.toUiModel(collectionType: GroupsCollectionType, isRequestInProgress: Boolean): GroupItemUiModel {
        // Null when the group has no end-user metadata.
        val role = endUserMetadata?.role
        // Order matters. PENDING is itself a GroupRole value, so it must be tested before the
        // general member check. With no known role, an explicit JOIN permission wins over
        // REQUEST_MEMBERSHIP. With neither permission, private or restricted groups ask for
        // membership and the rest offer joining.
        val membershipType = when {
            role == GroupRole.PENDING.role -> MembershipType.PENDING_MEMBERSHIP
            GroupRole.values().any { it.role == role } -> MembershipType.MEMBER
            hasPermission(GroupPermission.JOIN.permission) -> MembershipType.JOIN_GROUP
            hasPermission(GroupPermission.REQUEST_MEMBERSHIP.permission) -> MembershipType.REQUEST_MEMBERSHIP
            groupType == GroupType.PRIVATE || groupType == GroupType.RESTRICTED -> MembershipType.REQUEST_MEMBERSHIP
            else -> MembershipType.JOIN_GROUP
        }
        // Organisational types never get the membership action, whatever membership type was found
        // above.
        val action = when (groupType) {
            GroupType.BUSINESS_UNIT, GroupType.DEPARTMENT, GroupType.LOCAL_DEPARTMENT, GroupType.ORGANIZATION, GroupType.NETWORK ->
                if (collectionType == GroupsCollectionType.MY_BUSINESS_UNITS) GroupItemUiModel.Action.NEXT else GroupItemUiModel.Action.NONE
            else -> GroupItemUiModel.Action.MEMBERSHIP
        }
        // An empty emblem URL falls back to the default one; the leave flag comes from the LEAVE
        // permission.
        return GroupItemUiModel(
            eid, name, emblemThumbnailUrl.ifEmpty { defaultEmblemThumbnailUrl }, groupType, numMembers, membershipType,
            hasPermission(GroupPermission.LEAVE.permission), isRequestInProgress, action, collectionType
        )
    }

    fun initGroups(networkEid: String, parentEid: String?, groupsType: GroupsCollectionType, isAdmin: Boolean) {
        if (isInited) return
        isInited = true
        loadGroups(networkEid, parentEid, groupsType, isAdmin)
    }

    /**
     * Posts LoadData and then the first page at offset 0; the search defaults to empty text.
     */
    fun loadGroups(networkEid: String, parentEid: String?, groupsType: GroupsCollectionType, isAdmin: Boolean, search: String = "") {
        postAction(GroupsListAction.LoadData(networkEid, groupsType, parentEid))
        loadMore(networkEid, parentEid, groupsType, 0, isAdmin, search)
    }

    fun loadMore(networkEid: String, parentEid: String?, groupsType: GroupsCollectionType, offset: Int, isAdmin: Boolean, search: String) =
        postAction(GroupsListAction.LoadMore(networkEid, groupsType, search, offset, parentEid, isAdmin))

    fun joinGroup(networkEid: String, group: GroupItemUiModel) =
        postAction(GroupsListAction.JoinGroup(networkEid, group.eid, group.groupType))

    fun leaveGroup(networkEid: String, group: GroupItemUiModel) =
        postAction(GroupsListAction.LeaveGroup(networkEid, group.eid, group.groupType))
}
