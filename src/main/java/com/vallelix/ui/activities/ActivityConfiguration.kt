package com.vallelix.ui.activities

import com.vallelix.ui.view.FabState

/**
 * What a hosted screen asks of its host activity's chrome: toolbar title and elevation (dp), the
 * compose button, the search action, whether its content is restricted, the back button, the
 * attachment and the network switcher.
 */
data class ActivityConfiguration @JvmOverloads constructor(
    val toolbarTitle: String,
    val appBarLayoutElevation: Float,
    val fabState: FabState,
    val isToolbarVisible: Boolean = false,
    val isSearchButtonEnabled: Boolean = false,
    val isRestricted: Boolean = false,
    val showToolbarBackButton: Boolean = false,
    val shouldShowAttachment: Boolean = false,
    val shouldShowNetworks: Boolean = false,
) {
    /** The toolbar elevation in dp: [appBarLayoutElevation] under the name the hosts read. */
    val toolbarElevation: Float get() = appBarLayoutElevation

    companion object {
        /** The same configuration as the people list and the legal screen name it: [title] is the toolbar title. */
        operator fun invoke(
            title: String,
            toolbarElevation: Float,
            fabState: FabState,
            isToolbarVisible: Boolean,
            showToolbarBackButton: Boolean = false,
        ) = ActivityConfiguration(title, toolbarElevation, fabState, isToolbarVisible, showToolbarBackButton = showToolbarBackButton)
    }
}
