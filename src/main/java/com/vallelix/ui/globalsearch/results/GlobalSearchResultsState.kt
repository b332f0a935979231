/*
 * Holds what the global search results screen renders, with navigation, permission, snackbar and
 * scroll events wrapped in OneShot beside the persistent fields.
 */
package com.vallelix.ui.globalsearch.results

import com.vallelix.ui.globalsearch.FilterPillUiModel
import com.vallelix.ui.globalsearch.SearchNavigation
import com.vallelix.ui.globalsearch.SearchScrollContext
import com.vallelix.ui.globalsearch.SearchUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

/**
 * Each construction, copy() included, creates a new UiStateWithIdDelegate, and data-class equality
 * compares only constructor properties, never the delegated members.
 */
data class GlobalSearchResultsState(
    val isLoading: Boolean,
    val error: Throwable?,
    val isInitialScreen: Boolean,
    val isEmptyContent: Boolean,
    val searchResults: Results,
    val filterPills: List<FilterPillUiModel>,
    val navigateTo: OneShot<SearchNavigation?>,
    val requestStoragePermission: OneShot<Unit>,
    val showSnackbar: OneShot<String>,
    val scrollToSearchResult: OneShot<SearchScrollContext?>
) : UiStateWithId by UiStateWithIdDelegate() {

    /**
     * Type marks whether the list holds suggestions or search results.
     */
    data class Results(val type: Type, val result: List<SearchUiModel>) {
        enum class Type {
            SUGGESTION, RESULT
        }
    }
}
