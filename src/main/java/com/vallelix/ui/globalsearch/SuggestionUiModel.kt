/*
 * A suggestion row: entity id, icon, two text lines and item type.
 */
package com.vallelix.ui.globalsearch

data class SuggestionUiModel(
    val eid: String,
    val image: SearchItemUiModel.ImageSource,
    val primaryText: String,
    val secondaryText: String,
    val searchItemType: SearchItemUiModel.SearchItemType,
) : SearchUiModel()
