/*
 * One-time events of a user list: open a user's detail, or refuse to open an anonymized user.
 */
package com.vallelix.ui.event.user

import com.vallelix.ui.event.UiEvents

sealed class UserListEvents : UiEvents {
    data class NavigateToUserDetail(val networkId: String, val eid: String) : UserListEvents()
    object BlockNavigateToAnonymizedUser : UserListEvents()
}
