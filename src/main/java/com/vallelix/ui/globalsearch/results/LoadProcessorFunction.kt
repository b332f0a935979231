/*
 * On a Load action, listens to the interactor's querySubject and loads each new query. A newer
 * query replaces any load still running.
 */
package com.vallelix.ui.globalsearch.results

import com.gojuno.koptional.toOptional

import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal class LoadProcessorFunction(
    val transformer: LoadProcessorTransformer
) : Function<GlobalSearchResultsAction.Load, ObservableSource<out GlobalSearchResultsResult>> {

    /**
     * The Load action is handed to LoadQueryFunction, so every query in this subscription uses
     * that action's networkEid.
     */
    override fun apply(action: GlobalSearchResultsAction.Load): ObservableSource<out GlobalSearchResultsResult> =
        transformer.interactor.querySubject
            .observeOn(transformer.interactor.ioScheduler)
            .distinctUntilChanged()
            .doOnNext {
                // An empty query sets the flag, any other query clears it until loading finishes
                transformer.interactor.resultFlag.onNext((if (it.query.isEmpty()) true else null).toOptional())
            }
            .switchMap(LoadQueryFunction(this, action))
}
