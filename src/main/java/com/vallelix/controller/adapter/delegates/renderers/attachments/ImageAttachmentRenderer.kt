/*
 * Loads an image attachment's preview into the embed image view with Glide. A placeholder shows
 * while it loads and a broken-image drawable shows if loading fails. The image name becomes the
 * content description, and a tap on the whole view reports the image.
 */
package com.vallelix.controller.adapter.delegates.renderers.attachments

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.vallelix.controller.adapter.delegates.renderers.Rendererer
import com.vallelix.ui.models.AttachmentUiModel
import nl.vallelix.socrates.R

class ImageAttachmentRenderer(
    private val view: View,
    private val listener: (AttachmentUiModel) -> Unit
) : Rendererer<AttachmentUiModel.Image> {

    override fun render(item: AttachmentUiModel.Image) {
        val image = view.findViewById<ImageView>(R.id.message_embed_image_view)
        Glide.with(view).load(item.previewUrl).placeholder(R.drawable.image_placeholder).error(R.drawable.broken_image)
            .into(image)
        image.contentDescription = item.name
        view.setOnClickListener { listener(item) }
    }
}
