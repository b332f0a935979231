package com.vallelix.model.api.request

import com.google.gson.annotations.SerializedName
import com.vallelix.model.Message

/**
 * Body of a new message. A comment names its parent message as targetAudience; other types name
 * their timeline (user, group or network) as recipient.
 */
data class NewMessageRequest(
    val type: String,
    val text: String,
    val pushNotification: Boolean,
    val embed: List<Message.Embed>,
    val mentions: List<Message.Mention>,
    val recipient: MessageRecipientRequest?,
    val recipients: List<MessageRecipientRequest>,
    val targetAudience: MessageRecipientRequest?,
    val attachments: List<MessageAttachmentRequest>,
    val images: List<MessageAttachmentRequest>,
    val videos: List<MessageAttachmentRequest>,
    val files: List<MessageAttachmentRequest>,
    val title: String? = null,
    val commentable: Boolean? = null,
    val acknowledgeable: Boolean? = null,
    val headerBackground: MessageAttachmentRequest? = null,
) {
    val messageType: String
        get() = type

    val parent: MessageRecipientRequest?
        get() = targetAudience
}

data class EditedMessageRequest(
    val body: String,
    val embed: List<Message.Embed>,
    val mentions: List<Message.Mention>,
    val attachments: List<MessageAttachmentRequest>,
    val images: List<MessageAttachmentRequest>,
    val videos: List<MessageAttachmentRequest>,
    val files: List<MessageAttachmentRequest>,
)

/** What only a news item sends: its title, its switches and the uploaded cover image. */
data class NewsFields(val title: String, val isCommentable: Boolean, val isAcknowledgeable: Boolean, val coverEid: String?)

/** An uploaded file or an existing attachment, by eid. */
data class MessageAttachmentRequest(@SerializedName("EID") val eid: String)

/** type: "user", "group", "network" or "message". */
data class MessageRecipientRequest(@SerializedName("EID") val eid: String, val type: String)
