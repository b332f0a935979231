/*
 * Holds the current search query as a UiState that the search screen sets and the result lists
 * observe. A null or blank query becomes ClearedSearch, and any other query becomes a Search
 * carrying the text.
 */
package com.vallelix.viewmodel.search

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.search.SearchUiState
import com.vallelix.viewmodel.ViewModelUiState
import javax.inject.Inject

/** Shares the query typed in a search screen with the lists that show its results. */
class SearchViewModel @Inject constructor() : ViewModel(), ViewModelUiState<UiState> {
    private val uiState = MutableLiveData<UiState>()

    fun search(query: String?) {
        val state = if (query.isNullOrBlank()) SearchUiState.ClearedSearch else SearchUiState.Search(query)
        // An equal state is not set again, so observers are not called twice for the same query.
        // Because setValue is used, search must run on the main thread.
        if (uiState.value != state) uiState.value = state
    }

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<UiState>) = uiState.observe(owner, observer)
}
