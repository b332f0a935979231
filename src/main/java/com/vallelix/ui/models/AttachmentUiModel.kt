/*
 * The kinds of attachment a message can show: link previews, images, videos, files, and sliders of
 * images. The sealed class makes a renderer's when cover each kind.
 */
package com.vallelix.ui.models

sealed class AttachmentUiModel {
    data class Url(
        val eid: String,
        val url: String,
        val thumbnailUrl: String,
        val title: String,
        val description: String,
        val providerUrl: String,
        val urlType: UrlType
    ) : AttachmentUiModel()

    /**
     * previewUrl defaults to the full url when no separate preview is given.
     */
    data class Image(val url: String, val name: String, val previewUrl: String = url) : AttachmentUiModel()

    data class Video(val hls: String?, val url: String, val name: String, val previewUrl: String) : AttachmentUiModel()

    /**
     * url may be null, and size is a Long.
     */
    data class File(val eid: String, val url: String?, val name: String, val mimeType: String, val size: Long) : AttachmentUiModel()

    /** Two or more images shown as one swipeable gallery. */
    data class Slider(val attachments: List<Image>) : AttachmentUiModel()

    enum class UrlType { GIF, VIDEO, LINK }
}
