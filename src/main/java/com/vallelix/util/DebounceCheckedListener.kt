/*
 * Passes each checked change at once to the callback, then hands it to the debouncer.
 */
package com.vallelix.util

import android.widget.CompoundButton
import com.vallelix.ui.view.Debouncer

class DebounceCheckedListener(
    val debouncer: Debouncer<Boolean>,
    private val onCheckedChanged: (isChecked: Boolean) -> Unit = {}
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        onCheckedChanged(isChecked)
        debouncer.debounce(isChecked)
    }
}
