/*
 * Shows the translated title in its own text view when the item's translation carries one, and
 * hides that view otherwise.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.Translatable
import nl.vallelix.vallelix.R

class TitleTranslationRenderer<T : Translatable>(private val layout: View) : Rendererer<T> {

    override fun render(item: T) {
        val translatedTitle = item.translation?.title

        // Both a null translation and a translation without a title reach the hiding branch.
        if (translatedTitle != null) {
            layout.findViewById<TextView>(R.id.translationTitleTextView).apply {
                text = translatedTitle
                setVisible(true)
            }
        } else {
            layout.findViewById<TextView>(R.id.translationTitleTextView).setVisible(false)
        }
    }
}
