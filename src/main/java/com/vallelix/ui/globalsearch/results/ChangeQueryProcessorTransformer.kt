/*
 * Feeds each ChangeQuery action into ChangeQueryProcessorFunction via switchMap. The inner work
 * runs synchronously when subscribed, so each text change reaches querySubject in order.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer

internal class ChangeQueryProcessorTransformer(
    val interactor: GlobalSearchResultsInteractor
) : ObservableTransformer<GlobalSearchResultsAction.ChangeQuery, GlobalSearchResultsResult> {

    override fun apply(actions: Observable<GlobalSearchResultsAction.ChangeQuery>): ObservableSource<GlobalSearchResultsResult> =
        actions.switchMap(ChangeQueryProcessorFunction(this))
}
