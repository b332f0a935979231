/*
 * Requests the groups list view model posts: a fresh load, a page from an offset with search text
 * and an admin flag, and joining or leaving a group.
 */
package com.vallelix.viewmodel.groups

import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.GroupsCollectionType

sealed class GroupsListAction {
    data class LoadData(val networkEid: String, val groupsType: GroupsCollectionType, val parentEid: String?) : GroupsListAction()
    /**
     * The view model posts this with offset 0 right after LoadData, to get the first page.
     */
    data class LoadMore(
        val networkEid: String,
        val groupsType: GroupsCollectionType,
        val search: String,
        val offset: Int,
        val parentEid: String?,
        val isAdmin: Boolean
    ) : GroupsListAction()
    data class JoinGroup(val networkEid: String, val groupEid: String, val groupType: GroupType) : GroupsListAction()
    data class LeaveGroup(val networkEid: String, val groupEid: String, val groupType: GroupType) : GroupsListAction()
}
