/*
 * Adapts a stream of Subscribe actions into results by switching each action onto a new
 * SubscribeProcessorSwitch chain. A newer action disposes the previous chain, and the switch reads
 * the interactor through this transformer.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer

internal class SubscribeProcessorTransformer(
    val interactor: GlobalSearchResultsInteractor,
) : ObservableTransformer<GlobalSearchResultsAction.Subscribe, GlobalSearchResultsResult> {
    override fun apply(upstream: Observable<GlobalSearchResultsAction.Subscribe>):
        ObservableSource<GlobalSearchResultsResult> {
        return upstream.switchMap(SubscribeProcessorSwitch(this))
    }
}
