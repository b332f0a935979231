/*
 * Maps each NewsListFilterState to localized text read from the injected Context: the filter's
 * display name, and the title and description for its empty list. The presenter uses these strings
 * when it shows the filter name and the empty state.
 */
package com.vallelix.ui.activities.news.list

import android.content.Context
import javax.inject.Inject
import nl.vallelix.socrates.R

class NewsListMapper @Inject constructor(
    private val context: Context,
) {
    fun getFilterName(filterState: NewsListFilterState): String =
        when (filterState) {
            NewsListFilterState.PUBLISHED -> context.getString(R.string.NEWS_FILTER_PUBLISHED)
            NewsListFilterState.SCHEDULED -> context.getString(R.string.NEWS_FILTER_SCHEDULED)
        }

    /**
     * The published filter uses the generic NO_DATA_TITLE string, while the scheduled filter has
     * its own empty title.
     */
    fun getEmptyStateTitle(filterState: NewsListFilterState): String =
        when (filterState) {
            NewsListFilterState.PUBLISHED -> context.getString(R.string.NO_DATA_TITLE)
            NewsListFilterState.SCHEDULED ->
                context.getString(R.string.NEWS_SCHEDULED_LIST_EMPTY_TITLE)
        }

    fun getEmptyStateDescription(filterState: NewsListFilterState): String =
        when (filterState) {
            NewsListFilterState.PUBLISHED -> context.getString(R.string.NEWS_LIST_EMPTY_SUBTITLE)
            NewsListFilterState.SCHEDULED ->
                context.getString(R.string.NEWS_SCHEDULED_EMPTY_DESCRIPTION)
        }
}
