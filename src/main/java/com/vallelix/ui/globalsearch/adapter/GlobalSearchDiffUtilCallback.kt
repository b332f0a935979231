/*
 * Tells DiffUtil how to turn the old list of search rows into the new one, so the list adapter can
 * animate only what changed. areItemsTheSame decides whether two positions hold the same row using
 * a per-type key, and DiffUtil calls areContentsTheSame, which compares whole models with equals,
 * only for pairs it accepted.
 */
package com.vallelix.ui.globalsearch.adapter

import androidx.recyclerview.widget.DiffUtil
import com.vallelix.ui.globalsearch.SearchFeedbackUiModel
import com.vallelix.ui.globalsearch.SearchItemUiModel
import com.vallelix.ui.globalsearch.SearchShowAllSectionUiModel
import com.vallelix.ui.globalsearch.SearchTitleSectionUiModel
import com.vallelix.ui.globalsearch.SearchUiModel
import com.vallelix.ui.globalsearch.SuggestionQueryUiModel
import com.vallelix.ui.globalsearch.SuggestionUiModel

class GlobalSearchDiffUtilCallback(
    private val oldItems: List<SearchUiModel>,
    private val newItems: List<SearchUiModel>,
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]
        // The when has no else branch, so it must cover every SearchUiModel subtype, and a new
        // subtype needs a branch here. For example, two SearchItemUiModel rows with the same
        // targetEid but different text count as one row whose contents changed, not a removal plus
        // an insertion.
        return when (oldItem) {
            is SearchItemUiModel -> {
                newItem is SearchItemUiModel && oldItem.targetEid == newItem.targetEid
            }
            is SearchTitleSectionUiModel -> {
                newItem is SearchTitleSectionUiModel && oldItem.type == newItem.type
            }
            // Matched by equality rather than an is check, so any two feedback rows count as the
            // same row.
            SearchFeedbackUiModel -> {
                newItem is SearchFeedbackUiModel
            }
            is SearchShowAllSectionUiModel -> {
                newItem is SearchShowAllSectionUiModel && oldItem.type == newItem.type
            }
            is SuggestionUiModel -> {
                newItem is SuggestionUiModel && oldItem.eid == newItem.eid
            }
            is SuggestionQueryUiModel -> {
                newItem is SuggestionQueryUiModel
            }
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldItems[oldItemPosition] == newItems[newItemPosition]
}
