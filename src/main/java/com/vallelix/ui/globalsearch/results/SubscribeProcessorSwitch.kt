/*
 * Turns a Subscribe action into results built from search data and feature toggles. Each data
 * emission is paired with the toggle model. Each new distinct pair first publishes filter models
 * to the interactor's filters subject, then starts two localized group lookups for the action's
 * network. The zipped lookup results are mapped together with the pair. Any error becomes one
 * result through LoadErrorToResult, after which the stream completes, so later data is ignored
 * until a new Subscribe action.
 */
package com.vallelix.ui.globalsearch.results

import com.vallelix.model.domain.GroupType
import com.vallelix.util.combineLatestWithPair

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal class SubscribeProcessorSwitch(
    private val transformer: SubscribeProcessorTransformer,
) : Function<GlobalSearchResultsAction.Subscribe, ObservableSource<out GlobalSearchResultsResult>> {
    override fun apply(action: GlobalSearchResultsAction.Subscribe):
        ObservableSource<out GlobalSearchResultsResult> {
        // The first distinctUntilChanged drops repeated data, and the second drops repeated pairs.
        // So a toggle re-emitting the same model neither republishes filters nor restarts the
        // lookups.
        return transformer.interactor.dataObservable
            .distinctUntilChanged()
            .combineLatestWithPair(transformer.interactor.featureToggleObservable)
            .distinctUntilChanged()
            .doOnNext {
                // Publish the available filters, or none when the search filter toggle is off
                val (query, searchModels) = it.first
                val isFilterEnabled = it.second.searchFilter
                if (isFilterEnabled) {
                    transformer.interactor.filtersSubject.onNext(
                        transformer.interactor.getFilterModels(
                            query,
                            searchModels ?: emptyList(),
                        ),
                    )
                } else {
                    transformer.interactor.filtersSubject.onNext(emptySet())
                }
            }
            .switchMap {
                // Because this runs inside switchMap, a newer pair disposes this pair's pending
                // lookups, so only the latest pair reaches the mapper.
                val (triple, featureToggleModel) = it
                Observable.zip(
                    transformer.interactor
                        .getLocalizedGroupUseCase
                        .execute(action.networkEid, GroupType.BUSINESS_UNIT.type)
                        .toObservable(),
                    transformer.interactor
                        .getLocalizedGroupUseCase
                        .execute(action.networkEid, GroupType.DEPARTMENT.type)
                        .toObservable(),
                    SubscribeToFiltersLocalizedPairer,
                ).map(
                    SubscribeProcessorMapper(
                        triple,
                        featureToggleModel,
                    ),
                )
            }
            .onErrorReturn(LoadErrorToResult)
    }
}
