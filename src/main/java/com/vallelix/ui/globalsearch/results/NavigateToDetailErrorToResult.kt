/*
 * Wraps any throwable from resolving a detail target in a plain Error result, keeping the
 * throwable as its payload.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.functions.Function

internal object NavigateToDetailErrorToResult : Function<Throwable, GlobalSearchResultsResult> {

    override fun apply(error: Throwable): GlobalSearchResultsResult = GlobalSearchResultsResult.Error(error)
}
