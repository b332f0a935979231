/*
 * Turns a search or suggestion failure into an Error result, ending that one query without ending
 * the outer stream.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.functions.Function

internal object LoadErrorToResult : Function<Throwable, GlobalSearchResultsResult> {

    override fun apply(error: Throwable): GlobalSearchResultsResult = GlobalSearchResultsResult.Error(error)
}
