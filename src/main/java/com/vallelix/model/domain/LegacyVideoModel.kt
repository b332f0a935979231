/*
 * Turns a Message's attached file into a video model with a preview, an HLS stream, file details
 * and a view count. The base fields are delegated, and equality uses only the values specific to
 * the video.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyVideoModel(message: Message) : VideoModel, MessageModel by LegacyMessageModel(message) {

    private val videoFile = message.file
    /**
     * getDisplayUrls() is called separately here and for hls. A missing preview becomes an empty
     * string, while hls stays nullable.
     */
    override val previewUrl = videoFile.getDisplayUrls()?.timelinePreviewLarge ?: ""
    override val hls = videoFile.getDisplayUrls()?.getHLS()
    override val url = videoFile.fileUrl
    override val name = videoFile.filename
    override val mimeType = videoFile.mimeType
    override val size = videoFile.getSize()
    override val viewsCount = message.numVideoViews

    /**
     * Requires the exact same class and compares all seven video values, but not eid, type or
     * permissions.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LegacyVideoModel

        if (previewUrl != other.previewUrl) return false
        if (hls != other.hls) return false
        if (url != other.url) return false
        if (name != other.name) return false
        if (mimeType != other.mimeType) return false
        if (size != other.size) return false
        return viewsCount == other.viewsCount
    }

    override fun hashCode(): Int {
        var result = previewUrl.hashCode()
        // A null hls adds 0, so the hash stays consistent with equals.
        result = 31 * result + (hls?.hashCode() ?: 0)
        result = 31 * result + url.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + viewsCount
        return result
    }
}
