/*
 * Fills a message's embed container with one view per attachment, choosing a renderer by
 * attachment kind. File, video, image and slider attachments are inflated into their own views and
 * handed to a dedicated renderer. These are then appended to message_embed_layout in list order.
 * URL attachments are drawn by EmbedUrlRenderer directly on layout. Each render clears the
 * container first, so calling it again replaces earlier views, and the container is hidden when
 * the attachment list is empty.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import com.vallelix.controller.adapter.delegates.renderers.attachments.FileAttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.attachments.ImageAttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.attachments.SliderAttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.attachments.VideoAttachmentRenderer
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.getInflater
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.HasAttachments
import nl.vallelix.socrates.R

class AttachmentRenderer(
    private val layout: ViewGroup,
    private val attachmentClickListener: (AttachmentUiModel) -> Unit = {},
    private val sliderAttachmentClickListener: (AttachmentUiModel.Slider, Int) -> Unit = { _, _ -> }
) :
    Rendererer<HasAttachments> {

    // Looked up on every access rather than cached. Its id comes from the fully qualified R class,
    // not the imported one.
    private val message_embed_layout: LinearLayout
        get() = layout.findViewById(nl.vallelix.vallelix.R.id.message_embed_layout)

    override fun render(item: HasAttachments) {
        val attachmentVerticalMargin =
            layout.resources.getDimensionPixelSize(R.dimen.margin_card_vertical)

        // Comments get no left margin, and any other type uses the card's horizontal margin. Only
        // file views use these margins.
        val attachmentLeftMargin = when (item.type) {
            MessageModel.Type.COMMENT -> 0
            else -> layout.resources.getDimensionPixelSize(R.dimen.margin_card_horizontal)
        }

        val inflater = layout.context.getInflater()

        // Clearing first keeps repeated renders of the same layout from stacking old attachment
        // views.
        message_embed_layout.removeAllViews()
        // URL attachments are drawn on the outer layout rather than added here, yet they still
        // count toward the visibility check below.
        item.attachments.forEach { attachment ->
            when (attachment) {
                is AttachmentUiModel.Url -> EmbedUrlRenderer(
                    layout,
                    attachmentClickListener
                ).render(attachment)
                is AttachmentUiModel.File -> message_embed_layout.addView(
                    fileLayout(
                        inflater,
                        attachmentVerticalMargin,
                        attachmentLeftMargin,
                        attachment
                    )
                )
                is AttachmentUiModel.Video -> message_embed_layout.addView(
                    videoLayout(inflater, (attachment to item.type))
                )
                is AttachmentUiModel.Image -> message_embed_layout.addView(
                    imageLayout(inflater, attachment)
                )
                is AttachmentUiModel.Slider -> message_embed_layout.addView(
                    sliderLayout(inflater, attachment)
                )
            }
        }
        ViewUtils.setVisible(message_embed_layout, item.attachments.isNotEmpty())
    }

    private fun sliderLayout(inflater: LayoutInflater, slider: AttachmentUiModel.Slider): View {
        // Inflated with attachToRoot false, so the view gets params suited to layout but is
        // attached only by the addView call in render.
        val view = inflater.inflate(R.layout.message_embed_image_slider_view, layout, false)
        SliderAttachmentRenderer(view, sliderAttachmentClickListener).render(slider)
        return view
    }

    private fun imageLayout(inflater: LayoutInflater, image: AttachmentUiModel.Image): View {
        val view = inflater.inflate(R.layout.message_embed_image_view, layout, false)
        ImageAttachmentRenderer(view, attachmentClickListener).render(image)
        return view
    }

    private fun videoLayout(
        inflater: LayoutInflater,
        videoAndType: Pair<AttachmentUiModel.Video, MessageModel.Type>
    ): View {
        // Videos use the network image layout and also receive the message type, paired with the
        // attachment.
        val view = inflater.inflate(R.layout.message_embed_network_image_view, layout, false)
        VideoAttachmentRenderer(view, attachmentClickListener).render(videoAndType)
        return view
    }

    private fun fileLayout(
        inflater: LayoutInflater,
        attachmentVerticalMargin: Int,
        attachmentLeftMargin: Int,
        file: AttachmentUiModel.File
    ): View {
        val view = inflater.inflate(R.layout.message_embed_file_view, layout, false)
        // Replaces the inflated params with LinearLayout params so the margins take effect inside
        // message_embed_layout. For example, a COMMENT file gets topMargin margin_card_vertical
        // and leftMargin 0.
        view.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = attachmentVerticalMargin
            leftMargin = attachmentLeftMargin
        }
        FileAttachmentRenderer(view, attachmentClickListener).render(file)
        return view
    }

}
