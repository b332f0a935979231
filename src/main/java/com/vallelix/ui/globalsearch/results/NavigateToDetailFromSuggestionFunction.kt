/*
 * Builds the navigation result for a tapped suggestion by passing the suggestion's item type and
 * eid, plus the action's network, to the interactor's toNavigationResult.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal class NavigateToDetailFromSuggestionFunction(
    private val transformer: NavigateToDetailFromSuggestionTransformer
) : Function<GlobalSearchResultsAction.NavigateToDetailFromSuggestion, ObservableSource<out GlobalSearchResultsResult>> {

    /**
     * Opens the suggestion's eid in the action's network. Failures become Error results, so later
     * taps still work.
     */
    override fun apply(suggestion: GlobalSearchResultsAction.NavigateToDetailFromSuggestion): ObservableSource<out GlobalSearchResultsResult> =
        transformer.interactor.toNavigationResult(
            searchItemType = suggestion.suggestionUiModel.searchItemType,
            eid = suggestion.suggestionUiModel.eid,
            networkEid = suggestion.networkEid
        )
            .onErrorReturn(NavigateToDetailErrorToResult)
}
