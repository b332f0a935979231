/*
 * Screen states for terms of use: still loading, or a loaded name.
 */
package com.vallelix.ui.state.tos

import com.vallelix.ui.state.UiState

sealed class TermsOfUseUiState : UiState {
    object Loading : TermsOfUseUiState()

    data class NameLoaded(val name: String) : TermsOfUseUiState()
}
