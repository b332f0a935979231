/*
 * Screen state of chat settings built by ChatSettingsViewModel's reducer: header fields, the
 * participant list, edit mode and loading flags, plus OneShot fields the reducer fills for errors
 * and navigation requests.
 */
package com.vallelix.viewmodel.chatsettings

import com.vallelix.ui.models.UserUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

data class ChatSettingsState(
    val isLoading: Boolean,
    val hasMoreParticipants: Boolean,
    val avatar: String?,
    val title: CharSequence?,
    val participantsCount: Int,
    val participants: List<UserUiModel>,
    val isInEditMode: Boolean,
    val error: OneShot<Throwable>,
    val navigateToUser: OneShot<String>,
    val blockNavigateToAnonymizedUser: OneShot<Unit>,
    val navigateToAddParticipants: OneShot<List<String>>
) : UiStateWithId by UiStateWithIdDelegate()
