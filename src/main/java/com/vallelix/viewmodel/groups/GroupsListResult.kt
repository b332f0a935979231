/*
 * Results the groups view model reduces into GroupsListState for loads, paging, errors and
 * membership changes.
 */
package com.vallelix.viewmodel.groups

import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.GroupsCollectionType

sealed class GroupsListResult {
    /**
     * joinRequestsInProgress holds group eids; a group whose eid is in it is shown with a request
     * in progress.
     */
    data class ItemsLoaded(val groups: List<Pair<GroupModel, GroupsCollectionType>>, val joinRequestsInProgress: Set<String>) : GroupsListResult()
    data class HasMoreChanged(val hasMore: Boolean) : GroupsListResult()
    data class Error(val throwable: Throwable) : GroupsListResult()
    object LoadingStarted : GroupsListResult()
    object LoadingFinished : GroupsListResult()
    object JoinedGroup : GroupsListResult()
    object LeftGroup : GroupsListResult()
    object RequestedMembershipGroup : GroupsListResult()
}
