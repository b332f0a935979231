package com.vallelix.usecase

/** What the user may compose in a container, in the order they are offered. */
sealed class ComposeOption {
    object ComposePoll : ComposeOption()
    object ComposeUpdate : ComposeOption()
    object ComposeNews : ComposeOption()
    object ComposePrivateMessage : ComposeOption()
}
