/*
 * A search is either a term searched for or cleared.
 */
package com.vallelix.ui.state.search

import com.vallelix.ui.state.UiState

sealed class SearchUiState : UiState {
    data class Search(val searchTerm: String) : SearchUiState()
    object ClearedSearch : SearchUiState()
}
