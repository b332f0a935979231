/*
 * Picks between the open message footer and the locked footer from the item's restriction state,
 * and fills the lock text from StringProvider by the item's type.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.RestrictableModel
import com.vallelix.ui.models.Restrictable
import com.vallelix.usecase.StringProvider
import nl.vallelix.vallelix.R

class RestrictionRenderer(private val layout: View, private val stringProvider: StringProvider) : Rendererer<Restrictable> {
    override fun render(item: Restrictable) {
        // The open footer shows only for state OPEN and the locked one only when isLocked() is
        // true, so a state matching neither hides both.
        layout.findViewById<LinearLayout>(R.id.messageFooterLinearLayout).setVisible(item.restrictionState == RestrictableModel.State.OPEN)
        layout.findViewById<LinearLayout>(R.id.message_footer_locked_layout).setVisible(item.restrictionState.isLocked())

        if (item.restrictionState.isLocked()) {
            layout.findViewById<TextView>(R.id.message_footer_locked_text).text = stringProvider.getLockMessage(item.type.type)
        }
    }
}
