/*
 * Shows a GIF embed as a still thumbnail with a play button, and swaps in the animated GIF when
 * tapped. render stores the item, loads the thumbnail and wires taps on the GIF view and the play
 * button. playGif and stopGif flip which of those two views is visible. toggleGif reads that
 * visibility as the only playing state, so no separate flag is kept. Every load goes through one
 * Glide request manager created for the layout.
 */
package com.vallelix.controller.adapter.delegates.renderers.embeds

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.request.target.ViewTarget
import com.vallelix.api.GlideApp
import com.vallelix.api.GlideRequest
import com.vallelix.controller.adapter.delegates.renderers.Rendererer
import com.vallelix.extensions.ViewUtils
import com.vallelix.ui.models.AttachmentUiModel
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R.id

class EmbedGifRenderer(private val layout: View) : Rendererer<AttachmentUiModel.Url> {

    private val glideRequests = GlideApp.with(layout)
    /**
     * Set by render. The click handlers read it later, so render must run before any tap.
     */
    private lateinit var item: AttachmentUiModel.Url

    override fun render(item: AttachmentUiModel.Url) {
        this.item = item

        showGifThumbnail()

        layout.findViewById<ImageView>(id.embedGifImageView).setOnClickListener { toggleGif() }
        layout.findViewById<ImageView>(id.playGifImageView).setOnClickListener { playGif() }
    }

    private fun toggleGif() {
        if (isGifPlaying()) {
            stopGif()
        } else {
            playGif()
        }
    }

    private fun stopGif() {
        val playGifImageView = layout.findViewById<ImageView>(id.playGifImageView)
        ViewUtils.setVisible(playGifImageView, true)

        val embedGifImageView = layout.findViewById<ImageView>(id.embedGifImageView)
        ViewUtils.setVisible(embedGifImageView, false)

        showGifThumbnail()
    }

    private fun playGif() {
        val playGifImageView = layout.findViewById<ImageView>(id.playGifImageView)
        ViewUtils.setVisible(playGifImageView, false)

        val embedGifImageView = layout.findViewById<ImageView>(id.embedGifImageView)
        ViewUtils.setVisible(embedGifImageView, true)

        glideRequests
            .asGif()
            .loadInto(item.url, embedGifImageView)
    }

    private fun isGifPlaying(): Boolean {
        val embedGifImageView = layout.findViewById<ImageView>(id.embedGifImageView)

        return ViewUtils.getVisible(embedGifImageView)
    }

    private fun showGifThumbnail() {
        // Falls back to the GIF URL itself when no thumbnail is given. It is loaded asBitmap, so
        // the preview stays still.
        val thumbnailUrl = item.thumbnailUrl.ifEmpty { item.url }
        val embedPreviewImageView = layout.findViewById<ImageView>(id.embedPreviewImageView)
        glideRequests.asBitmap()
            .placeholder(R.drawable.image_placeholder)
            .loadInto(thumbnailUrl, embedPreviewImageView)
    }

    /**
     * Shared tail for both loads: it shows the broken-image drawable on failure and returns
     * Glide's target for the view.
     */
    private fun <T> GlideRequest<T>.loadInto(url: String, view: ImageView): ViewTarget<ImageView, T> {
        return load(url).error(R.drawable.broken_image).into(view)
    }
}
