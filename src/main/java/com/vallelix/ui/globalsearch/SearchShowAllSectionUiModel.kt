package com.vallelix.ui.globalsearch

/** The "show all" row under a category, opening its drilldown. */
data class SearchShowAllSectionUiModel(
    val title: String,
    val type: SearchItemUiModel.SearchItemType
) : SearchUiModel()
