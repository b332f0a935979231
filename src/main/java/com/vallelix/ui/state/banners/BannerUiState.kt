/*
 * Each instance gets a fresh UiStateWithIdDelegate from the superclass constructor, so every state
 * and every data-class copy has its own id.
 */
package com.vallelix.ui.state.banners

import com.vallelix.model.Dnd
import com.vallelix.ui.models.PlatformAnnouncementUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

/** The banners shown above a timeline. */
sealed class BannerUiState : UiStateWithId by UiStateWithIdDelegate() {
    data class PlatformAnnouncementUiState(
        val platformAnnouncementUiModel: PlatformAnnouncementUiModel?,
        val error: OneShot<Throwable>
    ) : BannerUiState()

    data class DndUiState(val dnd: Dnd?) : BannerUiState()
}
