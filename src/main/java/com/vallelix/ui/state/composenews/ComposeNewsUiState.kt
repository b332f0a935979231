/*
 * States the news composer posts for its recipient, cover image and acknowledgement parts.
 */
package com.vallelix.ui.state.composenews

import com.vallelix.ui.state.UiState

sealed class ComposeNewsUiState : UiState {
    /**
     * The recipient variants differ in showing a parent name, a name or none; each keeps
     * isSingleRecipient.
     */
    data class Recipient(val name: String, val isSingleRecipient: Boolean) : ComposeNewsUiState()
    data class RecipientWithParent(val parentName: String, val name: String, val isSingleRecipient: Boolean) : ComposeNewsUiState()
    data class RecipientEmpty(val isSingleRecipient: Boolean) : ComposeNewsUiState()
    object RecipientRemoved : ComposeNewsUiState()
    object RecipientNotAvailable : ComposeNewsUiState()
    data class ShowCoverImage(val coverImageUrl: String?) : ComposeNewsUiState()
    data class Acknowledgeable(val isAcknowledgeable: Boolean) : ComposeNewsUiState()
}
