package com.vallelix.ui.activities

import com.vallelix.ui.view.FabAction

/** A screen hosted by a simple container activity, which forwards these calls to it. */
interface SimpleFragmentContainerActionListener {
    fun onUpdateRequired(receiver: ActivityConfigurationReceiver)

    fun onFabClicked(fabAction: FabAction) {}
}
