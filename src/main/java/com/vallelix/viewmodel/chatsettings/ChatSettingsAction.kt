/*
 * Inputs the chat settings screen posts through ChatSettingsViewModel, one per helper call, except
 * where loadData and endEditMode post two in a fixed order.
 */
package com.vallelix.viewmodel.chatsettings

sealed class ChatSettingsAction {
    data class LoadHeader(val networkEid: String, val chatEid: String) : ChatSettingsAction()
    /**
     * offset is 0 for the first page from loadData; loadMoreParticipants passes the caller's
     * offset unchanged.
     */
    data class LoadParticipants(val networkEid: String, val chatEid: String, val offset: Int) : ChatSettingsAction()
    data class NavigateToUser(val networkEid: String, val userEid: String) : ChatSettingsAction()
    data class LoadAllParticipantsEids(val networkEid: String, val chatEid: String) : ChatSettingsAction()
    data class AddParticipants(val networkEid: String, val chatEid: String, val usersToAdd: List<String>) : ChatSettingsAction()
    data class UpdateTitle(val networkEid: String, val chatEid: String, val title: String) : ChatSettingsAction()
    data class UploadAvatar(val networkEid: String, val chatEid: String, val uri: String) : ChatSettingsAction()
    /**
     * Also posted right after UpdateTitle by endEditMode.
     */
    object FinishEditMode : ChatSettingsAction()
    object StartEditMode : ChatSettingsAction()
}
