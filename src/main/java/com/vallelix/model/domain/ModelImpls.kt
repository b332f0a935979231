package com.vallelix.model.domain

import com.vallelix.usecase.uploader.UploadModel

/** The draft's attachments, replacing those of legacy. */
data class HasAttachmentsModelImpl(
    private val legacy: HasAttachmentsModel,
    override val attachments: List<AttachmentModel>,
) : HasAttachmentsModel, MessageModel by legacy

data class HasBodyModelImpl(
    private val legacy: HasBodyModel,
    override val body: String,
    override val mentions: List<MentionModel>,
) : HasBodyModel, MessageModel by legacy

data class HasRecipientsModelImpl(
    private val legacy: HasRecipientsModel,
    override val numRecipients: Int,
    override val recipients: List<RecipientModel>,
) : HasRecipientsModel, MessageModel by legacy

data class HasUploadsModelImpl(
    private val message: MessageModel,
    override val uploads: List<UploadModel>,
) : HasUploadsModel, MessageModel by message

/** The other user of a private message; conversationEid is that user's eid (null when unknown). */
data class HasConversationModelImpl(private val conversationEid: String?) : HasConversationModel {
    override val otherUserEid: String
        get() = conversationEid.orEmpty()
}
