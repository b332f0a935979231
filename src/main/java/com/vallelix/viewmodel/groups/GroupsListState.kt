/*
 * Screen state for a groups list: rows, paging and loading flags, a snackbar event and an error.
 */
package com.vallelix.viewmodel.groups

import com.vallelix.ui.models.GroupItemUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

data class GroupsListState(
    val items: List<GroupItemUiModel>,
    val isLastPage: Boolean,
    val isLoading: Boolean,
    val showSnackbar: OneShot<SnackbarType>,
    val error: OneShot<Throwable>
) : UiStateWithId by UiStateWithIdDelegate() {
    /**
     * Each type comes from one of the join, leave or membership-request results.
     */
    enum class SnackbarType { JOINED, LEFT, REQUEST_SENT }
}
