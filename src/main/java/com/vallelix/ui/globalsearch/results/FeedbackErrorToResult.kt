/*
 * Maps any error from the feedback form lookup into an Error result, so the action stream stays
 * alive.
 */
package com.vallelix.ui.globalsearch.results

import io.reactivex.rxjava3.functions.Function

internal object FeedbackErrorToResult : Function<Throwable, GlobalSearchResultsResult> {

    override fun apply(error: Throwable): GlobalSearchResultsResult = GlobalSearchResultsResult.Error(error)
}
