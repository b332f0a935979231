/*
 * Message actions that hosts such as EventsListInteractor route by type to
 * MessageActionsInteractorDelegate's processor; each carries the eids that action needs.
 */
package com.vallelix.viewmodel.delegates.messageactions

import com.vallelix.model.domain.MessageModel
import com.vallelix.viewmodel.rx.Action
import org.threeten.bp.LocalDateTime

/** Actions on a single message, handled by MessageActionsInteractorDelegate. */
sealed class MessageDetailAction : Action {
    /**
     * shouldLock picks lock or unlock; messageType travels with it, as it does with Delete and
     * PinMessage.
     */
    data class Lock(val networkEid: String, val messageEid: String, val messageType: MessageModel.Type, val shouldLock: Boolean) : MessageDetailAction()
    data class ChangeSubscribe(val networkEid: String, val messageEid: String, val isSubscribe: Boolean) : MessageDetailAction()
    data class Delete(val networkEid: String, val messageEid: String, val messageType: MessageModel.Type) : MessageDetailAction()
    data class AllowComments(val networkEid: String, val messageEid: String, val isCommentable: Boolean) : MessageDetailAction()
    data class ChageLike(val networkEid: String, val messageEid: String, val isLike: Boolean) : MessageDetailAction()
    /**
     * fileUrl may be null, while the name, MIME type and network eid are always given.
     */
    data class DownloadFile(val fileUrl: String?, val fileName: String, val mimeType: String, val networkEid: String) : MessageDetailAction()
    /**
     * chosenDate may be null and comes back with messageType in PinResult.PinOptimisticSuccess.
     */
    data class PinMessage(val messageEid: String, val networkEid: String, val chosenDate: LocalDateTime?, val messageType: MessageModel.Type) : MessageDetailAction()
    data class UnpinMessage(val messageEid: String, val networkEid: String) : MessageDetailAction()
    data class TranslateMessage(val networkEid: String, val messageEid: String) : MessageDetailAction()
    /**
     * Needs only the message eid, with no network eid, unlike TranslateMessage.
     */
    data class RemoveTranslation(val messageEid: String) : MessageDetailAction()
    data class OpenEditComposeMessage(val messageType: MessageModel.Type, val postEid: String) : MessageDetailAction()
    /**
     * Its outcome can be a NavigateToRecipients destination carrying the message eid.
     */
    data class OpenRecipients(val networkEid: String, val messageEid: String) : MessageDetailAction()
}
