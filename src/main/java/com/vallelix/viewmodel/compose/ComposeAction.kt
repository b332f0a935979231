/*
 * Inputs ComposeMessageViewModel posts for a draft message, most of them keyed by the draft's
 * messageEid. Some helpers post two at once: bodyChanged posts BodyChanged then CheckUrl, and init
 * may follow LoadData with UpdateRecipient.
 */
package com.vallelix.viewmodel.compose

import com.vallelix.model.api.request.NewsFields
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.RecipientModel

sealed class ComposeAction {
    data class LoadData(val messageEid: String, val messageType: MessageModel.Type, val recipientEid: String, val otherUserEid: String?) : ComposeAction()
    data class CheckUrl(val messageEid: String, val text: CharSequence, val messageType: MessageModel.Type) : ComposeAction()
    data class BodyChanged(val messageEid: String, val text: CharSequence) : ComposeAction()
    data class CheckMentions(val networkEid: String, val messageEid: String, val text: CharSequence, val start: Int, val count: Int) : ComposeAction()
    data class UploadFile(val uri: String, val networkEid: String, val messageEid: String, val uploadType: String) : ComposeAction()
    /**
     * Removes an upload by its local id; deleteAttachment picks this whenever the attachment has
     * an uploadId, otherwise DeleteAttachment by eid.
     */
    data class DeleteUpload(val uploadId: Long) : ComposeAction()
    data class DeleteAttachment(val messageEid: String, val attachmentEid: String) : ComposeAction()
    data class DeleteUrlMeta(val messageEid: String, val metaEid: String) : ComposeAction()
    /**
     * news defaults to null, and sendMessage never sets it.
     */
    data class Send(val networkEid: String, val messageEid: String, val text: CharSequence, val isEdit: Boolean, val news: NewsFields? = null) : ComposeAction()
    data class DiscardChanges(val messageEid: String) : ComposeAction()
    /**
     * From init, recipientName is null and shouldFindDefault is the isRecipientNew flag;
     * setRecipient passes both explicitly.
     */
    data class UpdateRecipient(
        val networkEid: String,
        val messageEid: String,
        val messageType: MessageModel.Type,
        val recipientEid: String,
        val recipientType: RecipientModel.Type?,
        val recipientName: String?,
        val shouldFindDefault: Boolean
    ) : ComposeAction()
    object ClearSuggestions : ComposeAction()
}
