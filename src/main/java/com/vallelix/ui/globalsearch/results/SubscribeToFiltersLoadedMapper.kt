/*
 * Builds a FiltersLoaded result from the captured filter set and a group pair. The set becomes a
 * list in its iteration order, and the pair's first and second groups keep their positions.
 */
package com.vallelix.ui.globalsearch.results

import com.vallelix.usecase.model.FilterModel
import com.vallelix.usecase.model.GenericGroup

import io.reactivex.rxjava3.functions.Function

import kotlin.Pair

internal class SubscribeToFiltersLoadedMapper(
    private val filterModels: Set<FilterModel>,
) : Function<Pair<GenericGroup, GenericGroup>, GlobalSearchResultsResult.FiltersLoaded> {
    override fun apply(groups: Pair<GenericGroup, GenericGroup>) = GlobalSearchResultsResult.FiltersLoaded(
        filterModels.toList(),
        groups.first,
        groups.second,
    )
}
