/*
 * Renders a video attachment. Glide loads the preview center-cropped into the embed image view.
 * The play icon shows only when the video has an hls stream. Otherwise the processing views show
 * and the view takes no taps. Comment videos get the fixed comment_video_height.
 */
package com.vallelix.controller.adapter.delegates.renderers.attachments

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.vallelix.controller.adapter.delegates.renderers.Rendererer
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.models.AttachmentUiModel
import nl.vallelix.socrates.R

/** A video's preview; until its stream is ready (no hls) the video shows as processing and is not opened. */
class VideoAttachmentRenderer(
    private val view: View,
    private val listener: (AttachmentUiModel) -> Unit
) : Rendererer<Pair<AttachmentUiModel.Video, MessageModel.Type>> {

    override fun render(item: Pair<AttachmentUiModel.Video, MessageModel.Type>) {
        val (video, type) = item
        val isReady = video.hls != null
        val preview = view.findViewById<ImageView>(R.id.message_embed_image_view)
        if (type == MessageModel.Type.COMMENT) {
            preview.layoutParams = preview.layoutParams.apply { height = view.resources.getDimensionPixelSize(R.dimen.comment_video_height) }
        }
        Glide.with(view).load(video.previewUrl).centerCrop().into(preview)
        preview.contentDescription = video.name
        view.findViewById<View>(R.id.message_embed_video_icon).setVisible(isReady)
        view.findViewById<View>(R.id.videoProcessingViews).setVisible(!isReady)
        // Passing null clears a listener left from an earlier bind of a ready video.
        view.setOnClickListener(if (isReady) View.OnClickListener { listener(video) } else null)
    }
}
