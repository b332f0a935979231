/*
 * Fills a message's timestamp row: the formatted time, the edited markers, an optional image view
 * and, for polls, the ended markers.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.models.HasPoll
import com.vallelix.ui.models.HasTimestamp
import com.vallelix.usecase.StringProvider
import nl.vallelix.vallelix.R

class TimestampRenderer(private val layout: View, private val stringProvider: StringProvider) : Rendererer<HasTimestamp> {
    override fun render(item: HasTimestamp) {
        layout.findViewById<TextView>(R.id.messageTimestampTextView).text = stringProvider.getMessageTimestamp(item.timeStamp)
        // The edited label and its divider use the same isEdited() result, so they appear or
        // disappear together.
        layout.findViewById<TextView>(R.id.isEditedTextView).setVisible(item.isEdited())
        layout.findViewById<TextView>(R.id.isEditedDividerTextView).setVisible(item.isEdited())

        // The nullable lookup lets layouts without this image view skip it.
        layout.findViewById<ImageView?>(R.id.messageTimestampImageView)?.setVisible(true)
        // Ended markers are touched only for POLL items that also implement HasPoll; for any other
        // item their visibility stays as it was.
        if (item.type == MessageModel.Type.POLL && item is HasPoll) {
            layout.findViewById<TextView>(R.id.isEndedDividerTextView).setVisible(item.isEnded)
            layout.findViewById<TextView>(R.id.isEndedTextView).setVisible(item.isEnded)
        }
    }
}
