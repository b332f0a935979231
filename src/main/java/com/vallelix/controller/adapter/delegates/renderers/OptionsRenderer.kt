/*
 * Shows or hides the header options button from the item's hasOptions flag, and widens the
 * button's touch area through UiUtils only while options exist.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.HasOptions
import com.vallelix.util.UiUtils
import nl.vallelix.vallelix.R

class OptionsRenderer(private val layout: View) : Rendererer<HasOptions> {
    override fun render(item: HasOptions) {
        val optionsButton = layout.findViewById<AppCompatImageButton>(R.id.headerOptionsCompatImageButton)
        optionsButton.setVisible(item.hasOptions)

        // Without options the touchable area is cleared, so a later call on the same layout undoes
        // an earlier enlargement.
        if (item.hasOptions) {
            UiUtils.increaseTouchableArea(layout.context, optionsButton, 48, 48)
        } else {
            UiUtils.clearTouchableArea(optionsButton)
        }
    }
}
