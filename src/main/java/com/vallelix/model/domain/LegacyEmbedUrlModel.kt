/*
 * Adapts a legacy Message that carries at least one embed into an EmbedUrlModel. Every link field
 * is read from the first embed and its metadata, while the message-level fields come from the
 * delegated LegacyMessageModel. Equality and hashing use only the link fields.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

@Suppress("ComplexMethod")
internal class LegacyEmbedUrlModel(
    message: Message
) : EmbedUrlModel,
    MessageModel by LegacyMessageModel(message) {

    /**
     * Throws if the message has no embeds, so callers must check for one first, as
     * LegacyHasAttachmentsModel does.
     */
    private val embed = message.embeds.first()

    override val url = embed.embedUrl

    override val urlType = embed.metadata.type

    override val thumbnailUrl = embed.desktopThumbnailUrl

    /**
     * A missing title or description becomes an empty string, so two embeds that both lack a title
     * compare equal on that field.
     */
    override val title = embed.metadata.title ?: ""

    override val description = embed.metadata.description ?: ""

    override val providerUrl = embed.metadata.providerUrl

    override val thumbnailHeight = embed.metadata.thumbnailHeight

    override val thumbnailWidth = embed.metadata.thumbnailWidth

    @Suppress("CyclomaticComplexMethod")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so a subclass or any other EmbedUrlModel is never equal
        // to this one.
        if (javaClass != other?.javaClass) return false

        other as LegacyEmbedUrlModel

        if (url != other.url) return false
        if (urlType != other.urlType) return false
        if (thumbnailUrl != other.thumbnailUrl) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (providerUrl != other.providerUrl) return false
        if (thumbnailHeight != other.thumbnailHeight) return false
        if (thumbnailWidth != other.thumbnailWidth) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + urlType.hashCode()
        result = 31 * result + thumbnailUrl.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + providerUrl.hashCode()
        result = 31 * result + thumbnailHeight
        result = 31 * result + thumbnailWidth
        return result
    }
}
