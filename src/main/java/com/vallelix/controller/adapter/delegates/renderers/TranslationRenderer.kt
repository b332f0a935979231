/*
 * Renders a message's translation block, which is visible only when the item has a translation.
 * When it does, the label text is written and the item is handed to BodyTranslationRenderer and
 * then TitleTranslationRenderer on the same layout. View ids come from the app R, imported as
 * AppR, while colors come from the other R.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.Translatable
import com.vallelix.ui.view.customView.htmlTextView.HtmlTextView
import com.vallelix.util.NetworkColors
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR

class TranslationRenderer(private val layout: View) : Rendererer<Translatable> {

    private val titleRenderer = TitleTranslationRenderer<Translatable>(layout)
    private val bodyRenderer = BodyTranslationRenderer<Translatable>(layout)

    /**
     * The line and the label are both tinted with toolbarBgColor once, at construction; the ?.
     * calls skip layouts that lack these views.
     */
    init {
        val networkColors = NetworkColors.getInstance()
        layout.findViewById<View>(AppR.id.translationLineView)?.setBackgroundColor(networkColors.toolbarBgColor)
        layout.findViewById<TextView>(AppR.id.translationLabelTextView)?.setTextColor(networkColors.toolbarBgColor)
    }

    override fun render(item: Translatable) {
        layout.findViewById<ConstraintLayout>(AppR.id.translationLayout)?.setVisible(item.translation != null)

        val translation = item.translation
        if (translation != null) {
            with(layout.findViewById<TextView>(AppR.id.translationLabelTextView)) {
                text = translation.label
            }
            bodyRenderer.render(item)
            titleRenderer.render(item)
        } else {
            with(layout.findViewById<HtmlTextView>(AppR.id.message_body_text)) {
                setTextColor(context.getColorCompat(R.color.message_primary_text_color))
            }
        }
    }
}
