/*
 * Binds the "show all" row of each search category. It claims SearchShowAllSectionUiModel items,
 * inflates item_search_show_all, and sets the title in the network's toolbar color. A tap on the
 * card reports the category's type.
 */
package com.vallelix.ui.globalsearch.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.ViewUtils
import com.vallelix.ui.globalsearch.SearchItemUiModel
import com.vallelix.ui.globalsearch.SearchShowAllSectionUiModel
import com.vallelix.util.NetworkColors
import kotlinx.android.synthetic.main.item_search_show_all.view.*
import nl.vallelix.socrates.R

/** The "show all" row of a category; taps report the category's type. */
class GlobalSearchShowAllDelegate(
    private val showAllClickListener: (SearchItemUiModel.SearchItemType) -> Unit,
) : AdapterDelegate<SearchShowAllSectionUiModel, GlobalSearchShowAllDelegate.ViewHolder> {

    override fun getViewType(): Int = GlobalSearchShowAllDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is SearchShowAllSectionUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(ViewUtils.inflate(parent, R.layout.item_search_show_all))

    override fun onBindViewHolder(item: SearchShowAllSectionUiModel, holder: ViewHolder) = holder.bind(item)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: SearchShowAllSectionUiModel) {
            itemView.searchShowAllTextView.text = item.title
            // The color is read from NetworkColors on each bind, so a recycled row takes the
            // current value.
            itemView.searchShowAllTextView.setTextColor(NetworkColors.getInstance().toolbarBgColor)
            // Set again on each bind, so a recycled row reports its new item's type. Only the card
            // reacts to taps, not the whole row.
            itemView.showAllCardView.setOnClickListener { showAllClickListener(item.type) }
        }
    }
}
