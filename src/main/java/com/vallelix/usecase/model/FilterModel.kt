/*
 * Models a filter option and its hit count: either all results or one search item type.
 */
package com.vallelix.usecase.model

sealed class FilterModel {
    abstract val numberOfHits: Int

    data class AllFilterModel(
        override val numberOfHits: Int
    ) : FilterModel()
    data class SearchFilterModel(
        val type: SearchItemType,
        override val numberOfHits: Int
    ) : FilterModel()
}
