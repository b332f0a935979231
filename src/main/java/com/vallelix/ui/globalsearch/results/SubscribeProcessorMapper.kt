/*
 * An RxJava Function that takes the localized business unit and department and turns one query's
 * data into a result for the results screen. The triple holds the query together with either
 * search results or suggestions. The query's type picks which list is read and which result is
 * built. A missing list becomes an empty one.
 */
package com.vallelix.ui.globalsearch.results

import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SearchModel
import com.vallelix.usecase.model.SuggestionModel
import io.reactivex.rxjava3.functions.Function

/** Turns the query's data and the localized business unit and department into Loaded or SuggestionsLoaded. */
internal class SubscribeProcessorMapper(
    private val queryToSearchOrSuggestionTriple: Triple<Query, List<SearchModel>?, List<SuggestionModel>?>,
    private val featureToggles: FeatureToggleModel,
) : Function<Pair<GenericGroup, GenericGroup>, GlobalSearchResultsResult> {
    override fun apply(groups: Pair<GenericGroup, GenericGroup>): GlobalSearchResultsResult {
        val (localizedBusinessUnit, localizedDepartment) = groups
        val query = queryToSearchOrSuggestionTriple.first
        return when (query.type) {
            // Only the search list is read here; the feedback toggle and both localized groups are
            // passed along with it.
            Query.Type.RESULT -> GlobalSearchResultsResult.Loaded(
                queryToSearchOrSuggestionTriple.second ?: emptyList(),
                query.query,
                featureToggles.searchFeedback,
                localizedBusinessUnit,
                localizedDepartment,
                3
            )
            // Suggestions use neither the feature toggles nor the localized groups.
            Query.Type.SUGGESTION -> GlobalSearchResultsResult.SuggestionsLoaded(
                query.query,
                queryToSearchOrSuggestionTriple.third ?: emptyList()
            )
        }
    }
}
