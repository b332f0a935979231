/*
 * Binds the row above the suggestions that repeats the typed query. It claims
 * SuggestionQueryUiModel items and shows suggestionHeaderText. A tap anywhere on the row hands
 * back the query itself, not the header text.
 */
package com.vallelix.ui.globalsearch.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.ViewUtils
import com.vallelix.ui.globalsearch.SuggestionQueryUiModel
import kotlinx.android.synthetic.main.item_search_suggestion_query_header.view.*
import nl.vallelix.socrates.R

/** The "search for ..." row above the suggestions; taps submit the typed query. */
class SearchSuggestionQueryHeaderDelegate(
    private val queryClickListener: (String) -> Unit,
) : AdapterDelegate<SuggestionQueryUiModel, SearchSuggestionQueryHeaderDelegate.ViewHolder> {

    override fun getViewType(): Int = SearchSuggestionQueryHeaderDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is SuggestionQueryUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(ViewUtils.inflate(parent, R.layout.item_search_suggestion_query_header))

    override fun onBindViewHolder(item: SuggestionQueryUiModel, holder: ViewHolder) = holder.bind(item)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: SuggestionQueryUiModel) {
            itemView.queryHeaderTextView.text = item.suggestionHeaderText
            // Set on each bind, so the listener always carries the query of the item now bound to
            // this row.
            itemView.setOnClickListener { queryClickListener(item.query) }
        }
    }
}
