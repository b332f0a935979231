/*
 * Moves incoming actions onto the interactor's io scheduler and multicasts them with publish. The
 * routing in ActionProcessorPublisher then subscribes upstream once while each branch sees every
 * action.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer

internal class ActionProcessorTransformer(
    val interactor: GlobalSearchResultsInteractor
) : ObservableTransformer<GlobalSearchResultsAction, GlobalSearchResultsResult> {

    override fun apply(actions: Observable<GlobalSearchResultsAction>): ObservableSource<GlobalSearchResultsResult> =
        actions
            .observeOn(interactor.ioScheduler)
            .publish(ActionProcessorPublisher(this))
}
