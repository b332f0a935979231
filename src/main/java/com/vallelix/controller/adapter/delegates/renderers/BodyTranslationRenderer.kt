/*
 * Shows a translatable item's translated body in its own HTML text view and turns the original
 * body text grey.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import com.vallelix.extensions.getColorCompat
import com.vallelix.ui.models.Translatable
import com.vallelix.ui.view.customView.htmlTextView.HtmlTextView
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR

/**
 * [BodyTranslationRenderer] renders the translation of a [Translatable] item, if it has one.
 */
class BodyTranslationRenderer<T : Translatable>(private val layout: View) : Rendererer<T> {

    override fun render(item: T) {
        // With no translation nothing is touched, so the body colour and translation text keep
        // whatever an earlier bind left in the view.
        item.translation?.let {
            layout.findViewById<HtmlTextView>(AppR.id.message_body_text).setTextColor(layout.context.getColorCompat(R.color.grey_500))
            layout.findViewById<HtmlTextView>(AppR.id.translationBodyHtmlTextView).text = it.body
        }
    }
}
