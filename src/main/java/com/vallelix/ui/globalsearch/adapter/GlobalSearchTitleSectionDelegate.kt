/*
 * Supplies section-title rows to a delegating adapter. It claims SearchTitleSectionUiModel items,
 * inflates the section layout and leaves the binding to GlobalSearchTitleSectionViewHolder.
 */
package com.vallelix.ui.globalsearch.adapter

import android.view.ViewGroup
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.ViewUtils
import com.vallelix.ui.globalsearch.SearchTitleSectionUiModel
import nl.vallelix.socrates.R

class GlobalSearchTitleSectionDelegate :
    AdapterDelegate<SearchTitleSectionUiModel, GlobalSearchTitleSectionViewHolder> {

    /**
     * Uses this class's hash as the view type, the same scheme as the feedback delegate.
     */
    override fun getViewType(): Int =
        GlobalSearchTitleSectionDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is SearchTitleSectionUiModel

    override fun onCreateViewHolder(parent: ViewGroup): GlobalSearchTitleSectionViewHolder = GlobalSearchTitleSectionViewHolder(
        ViewUtils.inflate(parent, R.layout.section_search_result)
    )

    override fun onBindViewHolder(
        item: SearchTitleSectionUiModel,
        holder: GlobalSearchTitleSectionViewHolder,
    ) = holder.bindTo(item)
}
