/*
 * Holds what the timeline screen renders. The flags, tiles and restriction carry over between
 * reductions. The floating button setup, navigation, pin message, error and voted-poll animation
 * are OneShots, so each is acted on once.
 */
package com.vallelix.viewmodel.timeline

import com.vallelix.ui.models.Message
import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.ui.view.FabState
import com.vallelix.viewmodel.delegates.messageactions.NavigateTo
import com.vallelix.viewmodel.rx.OneShot

data class TimelineState(
    val isLoading: Boolean,
    val isError: Boolean,
    val items: List<Message>,
    val isSearchEnabled: Boolean,
    val timelineRestriction: TimelineRestriction,
    val fabState: OneShot<FabState>,
    val navigateTo: OneShot<NavigateTo>,
    val pinMessage: OneShot<CharSequence>,
    val error: OneShot<Throwable>,
    val animateVotedPoll: OneShot<PollTileUiModel>
) : UiStateWithId by UiStateWithIdDelegate()
