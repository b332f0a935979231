/*
 * Fills the bubble title row from a nullable Bubble. A null bubble hides the row; otherwise the
 * text is set, a start icon is attached and the row is shown. getDrawableStart builds that icon
 * from a drawable resource id, tinted with the toolbar background colour from NetworkColors.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.vallelix.extensions.getDrawableCompat
import com.vallelix.extensions.setTintCompat
import com.vallelix.ui.models.Bubble
import com.vallelix.util.NetworkColors
import nl.vallelix.vallelix.R

class BubbleRenderer(private val layout: View) : Rendererer<Bubble?> {

    override fun render(bubble: Bubble?) {
        if (bubble == null) {
            layout.findViewById<LinearLayout>(R.id.bubbleTitleLinearLayout).visibility = View.GONE
        } else {
            layout.findViewById<LinearLayout>(R.id.bubbleTitleLinearLayout)
                .findViewById<TextView>(R.id.bubbleTitleTextView).text = bubble.text
            layout.findViewById<LinearLayout>(R.id.bubbleTitleLinearLayout)
                .findViewById<TextView>(R.id.bubbleTitleTextView).setCompoundDrawablesRelativeWithIntrinsicBounds(
                getDrawableStart(bubble.icon, layout.context),
                null,
                null,
                null
            )
            layout.findViewById<LinearLayout>(R.id.bubbleTitleLinearLayout).visibility = View.VISIBLE
        }
    }

    private fun getDrawableStart(@DrawableRes iconRes: Int, context: Context): Drawable? {
        // A resource id of zero means no icon, so the title is shown without a start drawable.
        return if (iconRes == 0) {
            null
        } else {
            context.getDrawableCompat(iconRes)?.let {
                // Mutating before tinting keeps the tint from reaching other drawables loaded from
                // the same resource; the returned object is the one that was tinted.
                val drawable = it.mutate()
                drawable.setTintCompat(NetworkColors.getInstance().toolbarBgColor)
                it
            }
        }
    }
}
