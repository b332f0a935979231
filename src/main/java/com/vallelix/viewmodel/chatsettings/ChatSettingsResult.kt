/*
 * Outcomes that ChatSettingsViewModel's reducer folds into ChatSettingsState, each case turning
 * into one copy of the state with the fields it touches changed.
 */
package com.vallelix.viewmodel.chatsettings

import com.vallelix.model.domain.ChatModel
import com.vallelix.model.domain.UserModel
import com.vallelix.service.Status

sealed class ChatSettingsResult {
    object LoadingStarted : ChatSettingsResult()
    object LoadingFinished : ChatSettingsResult()
    /**
     * Only clears isLoading, the same as LoadingFinished; unlike Error it sets no error value.
     */
    object LoadingError : ChatSettingsResult()
    object BlockNavigateToAnonymizedUser : ChatSettingsResult()
    data class Error(val error: Throwable) : ChatSettingsResult()
    data class ChatLoaded(val chat: ChatModel, val currentUser: UserModel) : ChatSettingsResult()
    data class HasMoreChanged(val hasMore: Boolean) : ChatSettingsResult()
    data class NavigateToUser(val userEid: String) : ChatSettingsResult()
    data class ParticipantEidsLoaded(val eids: List<String>) : ChatSettingsResult()
    /**
     * Each Triple is destructured as user, status and isDnd, and the last two are copied onto the
     * user's UI model.
     */
    data class ParticipantsLoaded(val currentUser: UserModel, val users: List<Triple<UserModel, Status, Boolean>>) : ChatSettingsResult()
    data class EditModeChanges(val isInEditMode: Boolean) : ChatSettingsResult()
}
