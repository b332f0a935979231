/*
 * Resolves the feedback form URL for a NavigateToFeedback action and turns it into a Navigate
 * result, or into an Error result if the lookup fails.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal class FeedbackFormProcessorFunction(
    private val transformer: FeedbackFormProcessorTransformer
) : Function<GlobalSearchResultsAction.NavigateToFeedback, ObservableSource<out GlobalSearchResultsResult>> {

    override fun apply(action: GlobalSearchResultsAction.NavigateToFeedback): ObservableSource<out GlobalSearchResultsResult> =
        transformer.interactor.getFeedbackFormUrlUseCase.execute("FEEDBACK_PROJECT_KEY")
            .toObservable()
            .map(FeedbackUrlToResult)
            .onErrorReturn(FeedbackErrorToResult)
}
