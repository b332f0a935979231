/*
 * Loads one query from querySubject, choosing the search or suggestion use case by the query's
 * type. Full searches are wrapped in loading markers.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal class LoadQueryFunction(
    val processor: LoadProcessorFunction,
    private val action: GlobalSearchResultsAction.Load
) : Function<Query, ObservableSource<out GlobalSearchResultsResult>> {

    override fun apply(query: Query): ObservableSource<out GlobalSearchResultsResult> =
        when (query.type) {
            // A RESULT query emits LoadingStarted, then the search output, then LoadingFinished.
            // The side effect on LoadingFinished sets resultFlag back to true.
            Query.Type.RESULT -> processor.transformer.interactor.searchUseCase
                .execute(action.networkEid, query.query, 3)
                .toObservable<GlobalSearchResultsResult>()
                .startWithItem(GlobalSearchResultsResult.LoadingStarted)
                .concatWith(
                    Observable.just(GlobalSearchResultsResult.LoadingFinished)
                        .doOnNext(LoadingFinishedConsumer(this))
                )

            // SUGGESTION queries emit only the use case output, without loading markers.
            // resultFlag keeps whatever LoadProcessorFunction set: cleared, unless the query text
            // was empty.
            Query.Type.SUGGESTION -> processor.transformer.interactor.getSuggestionsUseCase.execute(action.networkEid, query.query)
                .toObservable<GlobalSearchResultsResult>()
        }.onErrorReturn(
            LoadErrorToResult
        )
}
