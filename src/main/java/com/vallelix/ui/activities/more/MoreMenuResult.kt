/*
 * The possible outcomes of the more-menu work, which MoreMenuViewModel's reducer turns into state
 * changes.
 */
package com.vallelix.ui.activities.more

import com.vallelix.model.Network
import com.vallelix.model.domain.IMenuModel
import com.vallelix.model.domain.UserModel
import com.vallelix.viewmodel.delegates.messageactions.NavigateTo

sealed class MoreMenuResult {
    /**
     * A loaded user profile, with the network used to build its display model and three flags that
     * decide which menu items are shown.
     */
    data class UserProfileLoaded(
        val userModel: UserModel,
        val network: Network,
        val canSeeOrganization: Boolean,
        val canSeeFiles: Boolean,
        val canSeeEvents: Boolean
    ) : MoreMenuResult()

    data class MenuLoaded(val menuItems: List<IMenuModel>) : MoreMenuResult()
    data class Navigation(val navigateTo: NavigateTo) : MoreMenuResult()
    data class Error(val error: Throwable) : MoreMenuResult()
}
