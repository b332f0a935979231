/*
 * Lists the user picker's outcomes: updated user lists with the current selection, paging and
 * loading changes, errors, and SelectionAdded, which carries no data.
 */
package com.vallelix.viewmodel.selectusers

import com.vallelix.model.domain.UserModel

sealed class SelectUsersResult {
    data class UsersUpdated(val users: List<UserModel>, val selectedUsers: Set<UserModel>) : SelectUsersResult()
    data class HasMoreChanged(val hasMore: Boolean) : SelectUsersResult()
    data class Error(val error: Throwable) : SelectUsersResult()
    object LoadingStarted : SelectUsersResult()
    object LoadingFailed : SelectUsersResult()
    object LoadingFinished : SelectUsersResult()
    object SelectionAdded : SelectUsersResult()
}
