/*
 * Feeds suggestion taps into NavigateToDetailFromSuggestionFunction with flatMap, so each tap gets
 * its own navigation lookup. Later taps do not cancel earlier lookups, and results may arrive out
 * of tap order.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer

internal class NavigateToDetailFromSuggestionTransformer(
    val interactor: GlobalSearchResultsInteractor
) : ObservableTransformer<GlobalSearchResultsAction.NavigateToDetailFromSuggestion, GlobalSearchResultsResult> {

    override fun apply(actions: Observable<GlobalSearchResultsAction.NavigateToDetailFromSuggestion>): ObservableSource<GlobalSearchResultsResult> =
        actions.flatMap(NavigateToDetailFromSuggestionFunction(this))
}
