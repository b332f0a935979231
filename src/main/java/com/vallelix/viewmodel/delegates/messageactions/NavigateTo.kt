/*
 * Destinations a message action can ask for, delivered inside MessageDetailResult.Navigation; most
 * carry just the eid or URL the target needs.
 */
package com.vallelix.viewmodel.delegates.messageactions

import com.vallelix.model.domain.MessageModel

/** Where a screen should go after an action. */
sealed class NavigateTo

object CloseScreen : NavigateTo()

data class NavigateToBrowser(val url: String) : NavigateTo()

data class NavigateToImagesScreen(val imagesUrls: List<String>, val imagesNames: List<String>, val index: Int) : NavigateTo()

data class NavigateToRecipients(val messageEid: String) : NavigateTo()

data class NavigateToGroup(val groupEid: String) : NavigateTo()

data class NavigateToUser(val userEid: String) : NavigateTo()

/**
 * Sent in place of NavigateToUser when navigation is refused; UserAnonymized is the only reason
 * defined.
 */
data class NavigateToUserFailed(val reasonNavigateFailed: ReasonNavigateFailed) : NavigateTo()

data class NavigateToEdit(val messageType: MessageModel.Type, val messageEid: String) : NavigateTo()

data class NavigateToCompose(val recipientEid: String, val isSingleRecipient: Boolean, val messageType: MessageModel.Type) : NavigateTo()

sealed class ReasonNavigateFailed {
    object UserAnonymized : ReasonNavigateFailed()
}
