/*
 * Turns a Message's attached file into an image model and delegates the base message fields to
 * LegacyMessageModel. Equality and hashing use only the values taken from the file.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyImageModel(message: Message) : ImageModel, MessageModel by LegacyMessageModel(message) {

    private val file = message.file
    /**
     * If there are no display URLs, the preview URL is an empty string rather than null.
     */
    override val previewUrl = file.getDisplayUrls()?.timelinePreviewLarge ?: ""
    override val url = file.fileUrl
    override val name = file.filename ?: ""
    override val mimeType = file.mimeType
    override val size = file.getSize()

    /**
     * Requires the exact same class, then compares only the five values taken from the file. It
     * ignores eid, type and permissions, so two messages with identical file data are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LegacyImageModel

        if (previewUrl != other.previewUrl) return false
        if (url != other.url) return false
        if (name != other.name) return false
        if (mimeType != other.mimeType) return false
        return size == other.size
    }

    /**
     * Combines the same five fields as equals with the multiply-by-31 pattern, so equal objects
     * always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = previewUrl.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + size.hashCode()
        return result
    }
}
