/*
 * Wraps a resolved feedback URL in a Feedback navigation target and emits it as a Navigate result.
 */
package com.vallelix.ui.globalsearch.results

import com.vallelix.ui.globalsearch.SearchNavigation

import io.reactivex.rxjava3.functions.Function

import java.net.URL

internal object FeedbackUrlToResult : Function<URL, GlobalSearchResultsResult> {

    override fun apply(feedbackUrl: URL): GlobalSearchResultsResult = GlobalSearchResultsResult.Navigate(SearchNavigation.Feedback(feedbackUrl))
}
