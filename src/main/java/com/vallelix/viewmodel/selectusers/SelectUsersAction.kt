/*
 * Defines the user picker's requests: preselecting users by eid, subscribing to a searched list
 * with a set of filtered eids, paging, and setting one user's selection.
 */
package com.vallelix.viewmodel.selectusers

sealed class SelectUsersAction {
    data class PreselectUsers(val networkEid: String, val preSelectedEids: Collection<String>) : SelectUsersAction()
    data class SubscribeToData(val networkEid: String, val search: String?, val filteredEids: Set<String>) : SelectUsersAction()
    data class LoadNextPage(val networkEid: String, val search: String?) : SelectUsersAction()
    data class ToggleSelection(val userEid: String, val shouldSelect: Boolean) : SelectUsersAction()
}
