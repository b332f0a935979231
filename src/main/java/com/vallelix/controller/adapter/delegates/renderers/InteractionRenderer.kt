/*
 * Binds a timeline item's like state and counter texts into the footer, which is always made
 * visible.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.TimelineInteractions
import nl.vallelix.vallelix.R

/**
 * [InteractionRenderer] takes care of rendering the interaction data of a timeline item
 */
class InteractionRenderer(private val layout: View) : Rendererer<TimelineInteractions> {

    override fun render(item: TimelineInteractions) {

        layout.findViewById<LinearLayout>(R.id.messageFooterLinearLayout).setVisible(true)

        layout.findViewById<ImageButton>(R.id.likeImageButton).isSelected = item.isLiked

        // Each counter text is shown whenever it is not null, even if empty, while the separators
        // and counters row below require non-empty text.
        layout.findViewById<TextView>(R.id.countersLikesTextView).setVisible(item.likers != null)
        layout.findViewById<TextView>(R.id.countersLikesTextView).text = item.likers

        layout.findViewById<TextView>(R.id.countersCommentsTextView).text = item.comments
        layout.findViewById<TextView>(R.id.countersCommentsTextView).setVisible(item.comments != null)

        layout.findViewById<TextView>(R.id.countersExtrasTextView).text = item.extraInfo
        layout.findViewById<TextView>(R.id.countersExtrasTextView).setVisible(item.extraInfo != null)

        // The extras separator needs extra info plus likes or comments; for example likers "3",
        // comments null and extraInfo "edited" shows it. The likes separator needs both likes and
        // comments.
        layout.findViewById<TextView>(R.id.counterExtrasSeparatorView).setVisible(
            (!item.likers.isNullOrEmpty() || !item.comments.isNullOrEmpty()) && !item.extraInfo.isNullOrEmpty()
        )
        layout.findViewById<TextView>(R.id.counterLikesSeparatorView).setVisible(
            !item.likers.isNullOrEmpty() && !item.comments.isNullOrEmpty()
        )

        // The whole counters row hides when all three texts are null or empty.
        layout.findViewById<LinearLayout>(R.id.countersLinearLayout).setVisible(
            !item.likers.isNullOrEmpty() || !item.comments.isNullOrEmpty() || !item.extraInfo.isNullOrEmpty()
        )
    }
}
