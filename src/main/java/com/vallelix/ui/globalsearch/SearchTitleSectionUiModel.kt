/*
 * Heading row for the search list, holding display text and item type.
 */
package com.vallelix.ui.globalsearch

data class SearchTitleSectionUiModel(
    val text: String,
    val type: SearchItemUiModel.SearchItemType
) : SearchUiModel()
