/*
 * Switches a message view between its deleted and normal look, based on the Deletable's isDeleted
 * flag. Like controls and counters are hidden for deleted items. A deleted item also loses its
 * embeds and read-more link and shows its deleted text in the italic secondary colour. A live item
 * gets the primary colour and normal style.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.graphics.Typeface
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.Deletable
import com.vallelix.ui.view.customView.htmlTextView.HtmlTextView
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR

/**
 * [DeletableRenderer] handles bindings for [Deletable] items.
 */
class DeletableRenderer(private val layout: View) : Rendererer<Deletable> {

    override fun render(item: Deletable) {

        // Visibility is set in both states, so a reused view that last showed a deleted item gets
        // its like controls back.
        layout.findViewById<ImageButton>(AppR.id.likeImageButton).setVisible(!item.isDeleted)
        layout.findViewById<TextView>(AppR.id.countersLikesTextView).setVisible(!item.isDeleted)
        layout.findViewById<TextView>(AppR.id.commentLikesDividerTextView).setVisible(!item.isDeleted)
        layout.findViewById<TextView>(AppR.id.counterLikesSeparatorView).setVisible(!item.isDeleted)

        if (item.isDeleted) {
            // Remove the attachments view
            layout.findViewById<LinearLayout>(AppR.id.message_embed_layout).removeAllViews()
            layout.findViewById<TextView>(AppR.id.message_read_more_text).setVisible(false)

            val messageBodyText = layout.findViewById<HtmlTextView>(AppR.id.message_body_text)
            messageBodyText.setVisible(true)
            messageBodyText.text = item.deletedText
            messageBodyText.setTextColor(layout.context.getColorCompat(R.color.message_secondary_text_color))

            // Passing the view's current typeface along with a style keeps its family and changes
            // only the style.
            messageBodyText.setTypeface(messageBodyText.typeface, Typeface.ITALIC)
        } else {
            val messageBodyText = layout.findViewById<HtmlTextView>(AppR.id.message_body_text)
            messageBodyText.setTextColor(layout.context.getColorCompat(R.color.message_primary_text_color))
            messageBodyText.setTypeface(messageBodyText.typeface, Typeface.NORMAL)
        }
    }
}
