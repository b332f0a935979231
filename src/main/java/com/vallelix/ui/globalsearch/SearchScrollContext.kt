package com.vallelix.ui.globalsearch

/** Where the results list scrolls after a filter pick; a null type (the "all" filter) means the top. */
data class SearchScrollContext(val type: SearchItemUiModel.SearchItemType?) {
    fun shouldScrollToTop(): Boolean = type == null
}
