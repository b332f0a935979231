/*
 * Runs each NavigateToFeedback action through FeedbackFormProcessorFunction with flatMap. Lookups
 * for repeated taps therefore run side by side and all their results are kept, unlike the
 * switchMap used for queries.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer

internal class FeedbackFormProcessorTransformer(
    val interactor: GlobalSearchResultsInteractor
) : ObservableTransformer<GlobalSearchResultsAction.NavigateToFeedback, GlobalSearchResultsResult> {

    override fun apply(actions: Observable<GlobalSearchResultsAction.NavigateToFeedback>): ObservableSource<GlobalSearchResultsResult> =
        actions
            .flatMap(FeedbackFormProcessorFunction(this))
}
