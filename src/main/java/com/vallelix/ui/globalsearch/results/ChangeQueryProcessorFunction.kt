/*
 * Turns a changed search text into a query pushed into the interactor's querySubject and emits no
 * results itself. The load pipeline listening on that subject does the fetching.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal class ChangeQueryProcessorFunction(
    private val transformer: ChangeQueryProcessorTransformer
) : Function<GlobalSearchResultsAction.ChangeQuery, ObservableSource<out GlobalSearchResultsResult>> {

    override fun apply(action: GlobalSearchResultsAction.ChangeQuery): ObservableSource<out GlobalSearchResultsResult> =
        Completable.fromCallable {
            // Typed text is always tagged SUGGESTION, so LoadQueryFunction fetches suggestions for
            // it rather than full results.
            val query = Query(Query.Type.SUGGESTION, action.newText)
            transformer.interactor.querySubject.onNext(query)
        }.toObservable()
}
