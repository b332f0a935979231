/*
 * States a user list screen can be in: loading, empty, a page of users with a total, a failure,
 * terms to show for an API error, or everything loaded.
 */
package com.vallelix.ui.state.user

import com.vallelix.api.error.ApiError
import com.vallelix.model.User
import com.vallelix.ui.state.UiState

sealed class UserListUiState : UiState {
    object Loading : UserListUiState()
    object Empty : UserListUiState()
    /**
     * The total is carried separately from the users list, so it need not equal users.size.
     */
    data class Success(val users: List<User>, val total: Int) : UserListUiState()
    data class Error(val throwable: Throwable) : UserListUiState()
    data class DisplayTerms(val apiError: ApiError) : UserListUiState()
    object AllUsersLoaded : UserListUiState()
}
