/*
 * Holds a pill's text and a search item type, which may be null.
 */
package com.vallelix.ui.globalsearch

data class FilterPillUiModel(
    val text: String,
    val type: SearchItemUiModel.SearchItemType?
)
