/*
 * Fills a link-preview card from a URL attachment: a thumbnail image plus title, description and
 * provider text. Each text view is hidden when its value is empty, so the card shows only what the
 * item carries. Taps anywhere on the layout go to the supplied listener with the last rendered
 * item.
 */
package com.vallelix.controller.adapter.delegates.renderers.embeds

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.delegates.renderers.Rendererer
import com.vallelix.extensions.ViewUtils
import com.vallelix.ui.models.AttachmentUiModel
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R.id

class EmbedLinkRenderer(
    private val layout: View,
    private val attachmentClickListener: (AttachmentUiModel) -> Unit = {}
) : Rendererer<AttachmentUiModel.Url> {

    // Replaced on every render, so a reused layout passes the item it currently shows when tapped.
    private lateinit var item: AttachmentUiModel.Url

    // Registered once at construction rather than on every render. The lambda reads item at tap
    // time, not when it is registered.
    init {
        layout.setOnClickListener {
            attachmentClickListener(item)
        }
    }

    override fun render(item: AttachmentUiModel.Url) {
        this.item = item

        // A failing thumbnail load replaces the placeholder with the broken-image drawable.
        GlideApp.with(layout)
            .asBitmap()
            .load(item.thumbnailUrl)
            .placeholder(R.drawable.image_placeholder)
            .error(R.drawable.broken_image)
            .into(layout.findViewById<ImageView>(id.messageEmbedUrlImageView))

        val messageEmbedUrlTitleTextView = layout.findViewById<TextView>(id.messageEmbedUrlTitleTextView)
        ViewUtils.setVisible(messageEmbedUrlTitleTextView, item.title.isNotEmpty())
        messageEmbedUrlTitleTextView.text = item.title

        val messageEmbedUrlDescriptionTextView = layout.findViewById<TextView>(id.messageEmbedUrlDescriptionTextView)
        ViewUtils.setVisible(messageEmbedUrlDescriptionTextView, item.description.isNotEmpty())
        messageEmbedUrlDescriptionTextView.text = item.description

        val messageEmbedUrlProviderTextView = layout.findViewById<TextView>(id.messageEmbedUrlProviderTextView)
        ViewUtils.setVisible(messageEmbedUrlProviderTextView, item.providerUrl.isNotEmpty())
        messageEmbedUrlProviderTextView.text = item.providerUrl
    }
}
