package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal class NavigateToDetailFromSuggestionFunction(
    private val transformer: NavigateToDetailFromSuggestionTransformer
) : Function<GlobalSearchResultsAction.NavigateToDetailFromSuggestion, ObservableSource<out GlobalSearchResultsResult>> {

    /**
     * The action's networkEid goes in as objectPath and the suggestion's eid as entityId. Failures
     * become Error results, so later taps still work.
     */
    override fun apply(suggestion: GlobalSearchResultsAction.NavigateToDetailFromSuggestion): ObservableSource<out GlobalSearchResultsResult> =
        transformer.interactor.toNavigationResult(
            searchItemType = suggestion.suggestionUiModel.searchItemType,
            entityId = suggestion.suggestionUiModel.eid,
            objectPath = suggestion.networkEid
        )
            .onErrorReturn(NavigateToDetailErrorToResult)
}
