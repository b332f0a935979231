/*
 * The immutable screen state for the more menu; the view model's reducer builds each new state as
 * a copy of the previous one.
 */
package com.vallelix.ui.activities.more

import com.vallelix.ui.models.MenuItemUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.delegates.messageactions.NavigateTo
import com.vallelix.viewmodel.rx.OneShot

data class MoreMenuState(
    val userProfile: UserProfileUiModel,
    val isOrganizationItemVisible: Boolean,
    val isFilesItemVisible: Boolean,
    val isEventsItemVisible: Boolean,
    val menuItems:  Map<Int, MenuItemUiModel>,
    val error: OneShot<Throwable>,
    val navigateTo: OneShot<NavigateTo>,
): UiStateWithId by UiStateWithIdDelegate()
