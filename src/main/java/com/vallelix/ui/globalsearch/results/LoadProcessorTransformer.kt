/*
 * Applies LoadProcessorFunction to Load actions with switchMap. A new Load drops the previous
 * querySubject subscription and its in-flight load, so only the latest action's network id is
 * used.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer

internal class LoadProcessorTransformer(
    val interactor: GlobalSearchResultsInteractor
) : ObservableTransformer<GlobalSearchResultsAction.Load, GlobalSearchResultsResult> {

    override fun apply(actions: Observable<GlobalSearchResultsAction.Load>): ObservableSource<GlobalSearchResultsResult> =
        actions.switchMap(LoadProcessorFunction(this))
}
