/*
 * Requests a more-menu screen can send: subscribe to or refresh one network's menu, or open the
 * profile screen.
 */
package com.vallelix.ui.activities.more

sealed class MoreMenuAction {
    data class Subscribe(val networkEid: String) : MoreMenuAction()
    data class RefreshMenu(val networkEid: String) : MoreMenuAction()
    object OpenProfileScreen : MoreMenuAction()
}
