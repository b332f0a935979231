/*
 * Splits one shared stream of search-results actions by subtype and sends each subtype through its
 * own processor from the interactor. It then merges every processor's output back into one result
 * stream. It is applied through publish, so all branches read one upstream subscription.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal class ActionProcessorPublisher(
    private val transformer: ActionProcessorTransformer
) : Function<Observable<GlobalSearchResultsAction>, ObservableSource<GlobalSearchResultsResult>> {

    /**
     * Each ofType branch passes only its own action class. Subscribe is routed to two processors,
     * so one Subscribe action can yield results from both. An action subtype not listed here
     * yields no result, and an error from any branch ends the merged stream.
     */
    override fun apply(shared: Observable<GlobalSearchResultsAction>): ObservableSource<GlobalSearchResultsResult> = Observable.merge(
        listOf(
            shared.ofType(GlobalSearchResultsAction.SubmitQuery::class.java).compose(transformer.interactor.submitQueryProcessor),
            shared.ofType(GlobalSearchResultsAction.Subscribe::class.java).compose(transformer.interactor.subscribeProcessor),
            shared.ofType(GlobalSearchResultsAction.Subscribe::class.java).compose(transformer.interactor.subscribeToFiltersProcessor),
            shared.ofType(GlobalSearchResultsAction.Load::class.java).compose(transformer.interactor.loadProcessor),
            shared.ofType(GlobalSearchResultsAction.NavigateToDetail::class.java).compose(transformer.interactor.navigateToDetailProcessor),
            shared.ofType(GlobalSearchResultsAction.NavigateToDetailFromSuggestion::class.java)
                .compose(transformer.interactor.navigateToDetailFromSuggestionsProcessor),
            shared.ofType(GlobalSearchResultsAction.NavigateToDrilldown::class.java).compose(transformer.interactor.navigateToDrilldownProcessor),
            shared.ofType(GlobalSearchResultsAction.NavigateToFeedback::class.java).compose(transformer.interactor.feedbackFormProcessor),
            shared.ofType(GlobalSearchResultsAction.ChangeQuery::class.java).compose(transformer.interactor.changeQueryProcessor),
            shared.ofType(GlobalSearchResultsAction.SelectFilter::class.java).compose(transformer.interactor.selectFilterProcessor)
        )
    )
}
