/*
 * Holds the user picker's state: the selected users and the listed users as UI models, plus
 * one-shot signals for an error, an added selection and a load-more check.
 */
package com.vallelix.viewmodel.selectusers

import com.vallelix.model.domain.UserModel
import com.vallelix.ui.models.UserUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

data class SelectUsersState(
    val selectedUsers: List<UserUiModel>,
    val allUsers: List<UserUiModel>,
    val isLoading: Boolean,
    val hasMore: Boolean,
    val error: OneShot<Throwable>,
    val selectionAdded: OneShot<Unit>,
    val checkLoadMore: OneShot<Unit>
) : UiStateWithId by UiStateWithIdDelegate()

/**
 * hasName, isSelected and isHighlighted come from the caller, and the displayed name is always
 * name.fullName.
 */
fun UserModel.toModel(hasName: Boolean, isSelected: Boolean, isHighlighted: Boolean) = UserUiModel(
    eid, name.fullName, avatarUrl, jobTitle, isExternal, hasName, isSelected, isHighlighted
)
