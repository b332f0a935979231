/*
 * Defines the closed set of outcomes that global search results processing can emit: loaded
 * results, suggestions, and filters with localized business unit and department groups, along with
 * errors, loading markers, navigation, file download and storage permission signals, and a chosen
 * filter. Because the class is sealed, a when over it can cover every case without an else branch.
 */
package com.vallelix.ui.globalsearch.results

import com.vallelix.ui.globalsearch.SearchNavigation
import com.vallelix.usecase.model.FilterModel
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SearchModel
import com.vallelix.usecase.model.SuggestionModel

sealed class GlobalSearchResultsResult {

    data class Loaded(
        val searchList: List<SearchModel>,
        val query: String?,
        val isFeedbackActive: Boolean,
        val localizedBusinessUnit: GenericGroup,
        val localizedDepartment: GenericGroup,
        val numberOfItemsPerCategory: Int
    ) : GlobalSearchResultsResult()

    data class SuggestionsLoaded(
        val query: String?,
        val suggestionsList: List<SuggestionModel>
    ) : GlobalSearchResultsResult()

    data class FiltersLoaded(
        val filters: List<FilterModel>,
        val localizedBusinessUnit: GenericGroup,
        val localizedDepartment: GenericGroup
    ) : GlobalSearchResultsResult()

    data class Error(val error: Throwable) : GlobalSearchResultsResult()
    /**
     * The cases that carry no data are declared as objects, so each one is a single shared
     * instance.
     */
    object LoadingStarted : GlobalSearchResultsResult()
    object LoadingFinished : GlobalSearchResultsResult()
    data class Navigate(val navigation: SearchNavigation?) : GlobalSearchResultsResult()
    object FileDownloadStarted : GlobalSearchResultsResult()
    object RequestStoragePermission : GlobalSearchResultsResult()
    data class FilterSelected(val filterModel: FilterModel) : GlobalSearchResultsResult()
}
