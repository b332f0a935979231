/*
 * Fills a file attachment view with the file's name and its short formatted size. A tap anywhere
 * on the view sends the file to the listener.
 */
package com.vallelix.controller.adapter.delegates.renderers.attachments

import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import com.vallelix.controller.adapter.delegates.renderers.Rendererer
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.AttachmentUiModel
import nl.vallelix.socrates.R

class FileAttachmentRenderer(
    private val view: View,
    private val listener: (AttachmentUiModel) -> Unit
) : Rendererer<AttachmentUiModel.File> {

    override fun render(item: AttachmentUiModel.File) {
        view.findViewById<TextView>(R.id.message_file_name_text_view).text = item.name
        with(view.findViewById<TextView>(R.id.message_file_size_text_view)) {
            text = Formatter.formatShortFileSize(view.context, item.size)
            // A size of zero or less hides the size text, although the text is still set.
            setVisible(item.size > 0)
        }
        view.setOnClickListener { listener(item) }
    }
}
