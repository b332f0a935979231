/*
 * Builds the embed block of a message from a URL attachment. render empties the embed container
 * and inflates a layout chosen by URL type through getItemLayoutView. It then hands that view to a
 * GIF or link sub-renderer, adds it to the container and shows it. Only the link renderer receives
 * the click listener, which by default does nothing.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.vallelix.controller.adapter.delegates.renderers.embeds.EmbedGifRenderer
import com.vallelix.controller.adapter.delegates.renderers.embeds.EmbedLinkRenderer
import com.vallelix.extensions.getInflater
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.AttachmentUiModel.UrlType
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR

class EmbedUrlRenderer(
    private val layout: ViewGroup,
    private val attachmentClickListener: ((url: AttachmentUiModel) -> Unit) = {}
) : Rendererer<AttachmentUiModel.Url> {

    override fun render(item: AttachmentUiModel.Url) {

        // clear previous layout
        layout.findViewById<LinearLayout>(AppR.id.message_embed_layout).removeAllViews()

        // Clearing first means each call leaves exactly one embed, even when a reused view already
        // held one.
        val itemLayoutView = getItemLayoutView(item)

        when(item.urlType) {
            UrlType.GIF -> EmbedGifRenderer(itemLayoutView).render(item)
            else -> EmbedLinkRenderer(itemLayoutView, attachmentClickListener).render(item)
        }

        layout.findViewById<LinearLayout>(AppR.id.message_embed_layout).addView(itemLayoutView)
        layout.findViewById<LinearLayout>(AppR.id.message_embed_layout).setVisible(true)
    }

    private fun getItemLayoutView(url: AttachmentUiModel.Url): View {
        val layoutInflater = layout.context.getInflater()
        // VIDEO gets its own layout here but is drawn by the link renderer, like every type other
        // than GIF.
        val layoutID = when(url.urlType) {
            UrlType.GIF -> R.layout.message_embed_gif_view
            UrlType.VIDEO -> R.layout.message_embed_video_view
            else -> R.layout.message_embed_url_view
        }

        // attachToRoot is false because the view is added to the embed layout later, with params
        // replaced below.
        val attachmentView = layoutInflater.inflate(layoutID, layout, false)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = layout.resources.getDimensionPixelSize(R.dimen.margin_card_vertical)
        attachmentView.layoutParams = layoutParams
        return attachmentView
    }
}
