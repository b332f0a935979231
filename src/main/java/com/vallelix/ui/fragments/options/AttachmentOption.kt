package com.vallelix.ui.fragments.options

import java.io.Serializable

/** What the attachments sheet offers; kept in fragment arguments, so objects resolve to themselves. */
sealed class AttachmentOption : Serializable {
    object ImageCamera : AttachmentOption() { private fun readResolve(): Any = ImageCamera }
    object ImageGallery : AttachmentOption() { private fun readResolve(): Any = ImageGallery }
    object Attachment : AttachmentOption() { private fun readResolve(): Any = Attachment }
    data class VideoGallery(val enabled: Boolean) : AttachmentOption()
}
