/*
 * Builds a message's attachment list once at construction, in the order link embed, images, files,
 * then video. Message fields, including the type, come from the delegated LegacyMessageModel.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message
import com.vallelix.util.helper.isImageMimeType

@Suppress("ComplexMethod")
internal class LegacyHasAttachmentsModel(
    message: Message
) : HasAttachmentsModel,
    MessageModel by LegacyMessageModel(message) {

    override val attachments = mutableListOf<AttachmentModel>().apply {
        // A link embed is added only when the first embed has metadata, which also keeps
        // LegacyEmbedUrlModel from failing on an empty embed list.
        val embedUrl = message.embeds?.firstOrNull()?.metadata?.let { LegacyEmbedUrlModel(message) }

        if (embedUrl != null) {
            add(embedUrl)
        }

        val attachmentEmbeds = message.embedded?.attachments ?: emptyList()
        val embeddedFiles = message.embedded?.files ?: emptyList()
        val embeddedAttachments = attachmentEmbeds.filter { it.messageType == "file" }
        val joinedAttachments = embeddedFiles + embeddedAttachments
        val images: List<Message>
        val files: List<Message>
        // For comment, news, event and app-update types, images come only from file attachments
        // with an image MIME type, and message.embedded.images is ignored; an embedded file with
        // an image MIME type is dropped entirely.
        if (isTypeUsingOldAttachmentsApi()) {
            images = attachmentEmbeds.filter { it.messageType == "file" && isImageMimeType(it.file.mimeType) }
            files = joinedAttachments.filter { !isImageMimeType(it.file.mimeType) }
        } else {
            images = message.embedded?.images ?: emptyList()
            files = joinedAttachments
        }

        addAll(images.map(::LegacyImageModel))
        addAll(files.map(::LegacyFileModel))

        val video = message.video?.let(::LegacyVideoModel)

        if (video != null) {
            add(video)
        }
    }.toList()

    private fun isTypeUsingOldAttachmentsApi() =
        type == MessageModel.Type.COMMENT || type == MessageModel.Type.NEWS ||
            type == MessageModel.Type.EVENT || type == MessageModel.Type.APP_UPDATE
}
