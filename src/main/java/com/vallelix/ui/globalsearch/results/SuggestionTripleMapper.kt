/*
 * Wraps the suggestions, together with the captured query, into a triple whose search-models slot
 * is always null. Readers of that middle slot must therefore handle its absence.
 */
package com.vallelix.ui.globalsearch.results

import com.vallelix.usecase.model.SearchModel
import com.vallelix.usecase.model.SuggestionModel

import io.reactivex.rxjava3.functions.Function

import kotlin.Triple

internal class SuggestionTripleMapper(
    private val query: Query,
) : Function<
    List<SuggestionModel>,
    Triple<
        Query,
        List<SearchModel>?,
        List<SuggestionModel>?,
        >,
    > {
    override fun apply(
        suggestions: List<SuggestionModel>,
    ) = Triple(query, null, suggestions)
}
