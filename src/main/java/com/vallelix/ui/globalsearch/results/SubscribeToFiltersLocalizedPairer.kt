/*
 * Pairs the two localized groups with the business unit first and the department second.
 * SubscribeToFiltersLoadedMapper reads them by that position.
 */
package com.vallelix.ui.globalsearch.results

import com.vallelix.usecase.model.GenericGroup

import io.reactivex.rxjava3.functions.BiFunction

import kotlin.Pair

internal object SubscribeToFiltersLocalizedPairer : BiFunction<GenericGroup, GenericGroup, Pair<GenericGroup, GenericGroup>> {
    override fun apply(localizedBu: GenericGroup, localizedDep: GenericGroup) = localizedBu to localizedDep
}
