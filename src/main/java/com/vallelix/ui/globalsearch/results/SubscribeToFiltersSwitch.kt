/*
 * Turns a Subscribe action into FiltersLoaded results driven by the interactor's filters subject,
 * which SubscribeProcessorSwitch feeds. For every filter set published, two localized group
 * lookups for the action's network are zipped and then mapped with that set. The first error
 * anywhere becomes a single Error result and ends the stream.
 */
package com.vallelix.ui.globalsearch.results

import com.vallelix.model.domain.GroupType
import com.vallelix.usecase.model.FilterModel

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal class SubscribeToFiltersSwitch(
    private val transformer: SubscribeToFiltersTransformer,
) : Function<GlobalSearchResultsAction.Subscribe, ObservableSource<out GlobalSearchResultsResult>> {
    override fun apply(action: GlobalSearchResultsAction.Subscribe):
        ObservableSource<out GlobalSearchResultsResult> {
        // Unlike switchMap, flatMap keeps earlier lookups running when a new set arrives. So
        // results for successive sets may arrive out of order.
        return transformer.interactor
            .filtersSubject
            .flatMap<GlobalSearchResultsResult> { filterModels: Set<FilterModel> ->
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
                    SubscribeToFiltersLoadedMapper(filterModels),
                )
            }
            .onErrorReturn(SubscribeToFiltersErrorMapper)
    }
}
