/*
 * Wraps any throwable in an Error result, so the filters stream ends with a value instead of an
 * error.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.functions.Function

internal object SubscribeToFiltersErrorMapper : Function<Throwable, GlobalSearchResultsResult> {
    override fun apply(error: Throwable): GlobalSearchResultsResult = GlobalSearchResultsResult.Error(error)
}
