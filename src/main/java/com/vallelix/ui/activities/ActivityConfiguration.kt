package com.vallelix.ui.activities

import com.vallelix.ui.view.FabState

/**
 * What a hosted screen asks of its host activity's chrome: toolbar title and elevation (dp), the
 * compose button, the search action, and whether its content is restricted.
 */
data class ActivityConfiguration @JvmOverloads constructor(
    val toolbarTitle: String,
    val toolbarElevation: Float,
    val fabState: FabState,
    val isToolbarVisible: Boolean,
    val isSearchButtonEnabled: Boolean = false,
    val isRestricted: Boolean = false,
)
