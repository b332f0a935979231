/*
 * Header row that pairs the raw search query with its formatted header text.
 */
package com.vallelix.ui.globalsearch

data class SuggestionQueryUiModel(
    val query: String,
    val suggestionHeaderText: String
) : SearchUiModel()
