/*
 * Renders an optional recipients badge into a label tinted with the network toolbar colors,
 * dimming the tail of the recipient text from a given index onwards.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.graphics.PorterDuff
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.vallelix.ui.models.RecipientsBadge
import com.vallelix.util.NetworkColors
import nl.vallelix.vallelix.R

class RecipientRenderer(private val layout: View) : Rendererer<RecipientsBadge?> {
    /**
     * Tinting runs once per renderer, and because the text color is set here, currentTextColor in
     * render returns toolbarFgColor, which the fade builds on.
     */
    init {
        val networkColors = NetworkColors.getInstance()

        layout.findViewById<TextView>(R.id.recipientLabelTextView).apply {
            background.setColorFilter(networkColors.toolbarBgColor, PorterDuff.Mode.SRC_ATOP)
            setTextColor(networkColors.toolbarFgColor)
        }
    }

    override fun render(badge: RecipientsBadge?) {
        with(layout.findViewById<TextView>(R.id.recipientLabelTextView)) {
            // A null badge only hides the label; its earlier text stays in place.
            if (badge == null) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                val s = SpannableString(badge.recipients)
                // Fade out the recipients from the fade start index onwards
                if (badge.fadeStartIndex < badge.recipients.length) {
                    // Alpha 153 of 255 is applied to the current text color. For example,
                    // recipients of length 12 with fadeStartIndex 9 dim characters 9 to 11, while
                    // an index of 12 or more adds no span.
                    s.setSpan(
                        ForegroundColorSpan(ColorUtils.setAlphaComponent(currentTextColor, 153)),
                        badge.fadeStartIndex,
                        badge.recipients.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                text = s
            }
        }
    }
}
