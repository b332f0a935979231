/*
 * Screen state for one poll: loading and error flags, the tile to show or null, and a one-shot
 * navigation target, with the id members delegated to a fresh UiStateWithIdDelegate.
 */
package com.vallelix.viewmodel.polls

import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.delegates.messageactions.NavigateTo
import com.vallelix.viewmodel.rx.OneShot

data class PollState(
    val isLoading: Boolean,
    val isError: Boolean,
    val poll: PollTileUiModel?,
    val navigateTo: OneShot<NavigateTo?>
) : UiStateWithId by UiStateWithIdDelegate()
