/*
 * Plain-text form of the bubble title row. A null text hides the row; any other text, even an
 * empty one, is written into the title view and the row is made visible.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import nl.vallelix.vallelix.R

class BubbleTextRenderer(private val layout: View) : Rendererer<CharSequence?> {

    override fun render(text: CharSequence?) {
        if (text == null) {
            layout.findViewById<LinearLayout>(R.id.bubbleTitleLinearLayout).visibility = View.GONE
        } else {
            layout.findViewById<LinearLayout>(R.id.bubbleTitleLinearLayout)
                .findViewById<TextView>(R.id.bubbleTitleTextView).text = text
            layout.findViewById<LinearLayout>(R.id.bubbleTitleLinearLayout).visibility = View.VISIBLE
        }
    }
}
