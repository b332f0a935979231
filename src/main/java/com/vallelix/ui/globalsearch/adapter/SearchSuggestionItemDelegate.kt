/*
 * Binds type-ahead suggestions. It claims SuggestionUiModel items, inflates
 * item_search_suggestion, and fills the icon and two text lines, hiding the second line when it is
 * empty. The click listener is set once per holder and passes the item from the latest bind along
 * with its adapter position.
 */
package com.vallelix.ui.globalsearch.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.setVisible
import com.vallelix.ui.globalsearch.SuggestionUiModel
import kotlinx.android.synthetic.main.item_search_suggestion.view.*
import nl.vallelix.socrates.R

/** A type-ahead suggestion; taps report the suggestion and its adapter position. */
class SearchSuggestionItemDelegate(
    private val suggestionClickListener: (SuggestionUiModel, Int) -> Unit,
) : AdapterDelegate<SuggestionUiModel, SearchSuggestionItemDelegate.ViewHolder> {

    override fun getViewType(): Int = SearchSuggestionItemDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is SuggestionUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(ViewUtils.inflate(parent, R.layout.item_search_suggestion))

    override fun onBindViewHolder(item: SuggestionUiModel, holder: ViewHolder) = holder.bind(item)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private lateinit var item: SuggestionUiModel

        init {
            // bindingAdapterPosition is NO_POSITION (-1) if the row left the adapter before the
            // tap was handled.
            itemView.setOnClickListener { suggestionClickListener(item, bindingAdapterPosition) }
        }

        fun bind(item: SuggestionUiModel) {
            this.item = item
            // Uses the same loader as search hits, so a suggestion icon may be a local drawable or
            // a remote url.
            itemView.suggestionIconImageView.loadSearchImage(item.image)
            itemView.primaryTextView.text = item.primaryText
            itemView.secondaryTextView.text = item.secondaryText
            itemView.secondaryTextView.setVisible(item.secondaryText.isNotEmpty())
        }
    }
}
