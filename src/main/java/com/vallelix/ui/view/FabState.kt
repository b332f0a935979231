package com.vallelix.ui.view

/** The compose button a screen asks its host for: none, one action, or a choice of several. */
sealed class FabState {
    object NONE : FabState()
    data class SINGLE(val action: FabAction) : FabState()
    data class MULTIPLE(val actions: List<FabAction>) : FabState()
}
