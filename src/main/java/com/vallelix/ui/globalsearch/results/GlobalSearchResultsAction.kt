/*
 * Lists the user intents the results screen can post as sealed subtypes, so a when over them can
 * be exhaustive. Most of them carry the networkEid and the UI model needed to act.
 */
package com.vallelix.ui.globalsearch.results

import com.vallelix.ui.globalsearch.FilterPillUiModel
import com.vallelix.ui.globalsearch.SearchItemUiModel
import com.vallelix.ui.globalsearch.SuggestionUiModel

sealed class GlobalSearchResultsAction {
    object NavigateToFeedback : GlobalSearchResultsAction()
    /**
     * The query stays nullable here, whereas the drilldown view model replaces null with "" before
     * posting.
     */
    data class SubmitQuery(val query: String?) : GlobalSearchResultsAction()
    data class Subscribe(val networkEid: String) : GlobalSearchResultsAction()
    data class Load(val networkEid: String) : GlobalSearchResultsAction()
    data class NavigateToDetail(val networkEid: String, val searchItemUiModel: SearchItemUiModel) : GlobalSearchResultsAction()
    data class NavigateToDetailFromSuggestion(
        val networkEid: String,
        val suggestionUiModel: SuggestionUiModel
    ) : GlobalSearchResultsAction()

    /**
     * Only the item type is carried; no networkEid is included.
     */
    data class NavigateToDrilldown(val searchItemType: SearchItemUiModel.SearchItemType) : GlobalSearchResultsAction()
    data class ChangeQuery(val newText: String) : GlobalSearchResultsAction()
    data class SelectFilter(val filterPillUiModel: FilterPillUiModel) : GlobalSearchResultsAction()
}
