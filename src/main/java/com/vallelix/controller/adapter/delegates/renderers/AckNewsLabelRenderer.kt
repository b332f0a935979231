/*
 * Shows an acknowledgement badge for an Acknowledgeable item. The label layout is visible only
 * when the item can be acknowledged. The text and its color switch between an acknowledged state
 * and a still-to-acknowledge state.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.setTintCompat
import com.vallelix.ui.models.Acknowledgeable
import nl.vallelix.socrates.R

class AckNewsLabelRenderer(
    private val layout: View,
    private val isTextOnly: Boolean? = false,
) :
    Rendererer<Acknowledgeable> {
    private var ackNewsLabelLayout: View = layout.findViewById(R.id.ackNewsLabelLayout)
    private var ackNewsTextView: TextView = layout.findViewById(R.id.ackNewsTextView)

    override fun render(item: Acknowledgeable) {
        ViewUtils.setVisible(ackNewsLabelLayout, item.isAcknowledgeable)

        // The text and the color are always set, even when the label is hidden, so a later visible
        // render starts from current values.
        val (color, string) = if (item.isAcknowledgedByUser) {
            layout.context.getColorCompat(
                R.color.green_success
            ) to R.string.NEWS_ITEM_BADGE_ACKNOWLEDGED
        } else {
            layout.context.getColorCompat(
                R.color.orange_warning
            ) to R.string.NEWS_ITEM_BADGE_TO_ACKNOWLEDGE
        }

        // A null isTextOnly counts as false, so the color then tints the text view's background
        // instead of the text.
        if (isTextOnly == true) {
            ackNewsTextView.setTextColor(color)
        } else {
            ackNewsTextView.background.setTintCompat(color)
        }
        ackNewsTextView.setText(string)
    }

}
