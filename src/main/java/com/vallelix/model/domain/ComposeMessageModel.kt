/*
 * Assembles a draft from separate parts by delegating each interface to the object passed in. The
 * delegates are fixed at construction, so replacing one part means building a new model.
 */
package com.vallelix.model.domain

/** A draft message: its message data plus the parts being edited. */
class ComposeMessageModel(
    message: MessageModel,
    attachments: HasAttachmentsModel,
    recipients: HasRecipientsModel,
    uploadsModel: HasUploadsModel,
    body: HasBodyModel,
    conversation: HasConversationModel,
) : ValueModel(),
    MessageModel by message,
    HasAttachmentsModel by attachments,
    HasRecipientsModel by recipients,
    HasUploadsModel by uploadsModel,
    HasBodyModel by body,
    HasConversationModel by conversation {

    /**
     * Taken from message explicitly, so the identity fields do not depend on which part delegate
     * also implements them.
     */
    override val eid = message.eid
    override val type = message.type
    override val permissions = message.permissions

    override val values
        get() = listOf(eid, type, permissions, attachments, numRecipients, recipients, uploads, body, mentions, otherUserEid)
}
