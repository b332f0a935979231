/*
 * Binds search hits for a delegating RecyclerView adapter. It claims every SearchItemUiModel,
 * inflates item_search_result, and fills the image, title, subtitle and body. The click listener
 * is set once per holder and reads the item stored by the latest bind.
 */
package com.vallelix.ui.globalsearch.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.setVisible
import com.vallelix.ui.globalsearch.SearchItemUiModel
import kotlinx.android.synthetic.main.item_search_result.view.*
import nl.vallelix.socrates.R

/** A search hit; taps report the item and its adapter position. */
class GlobalSearchItemDelegate(
    private val itemClickListener: (SearchItemUiModel, Int) -> Unit,
) : AdapterDelegate<SearchItemUiModel, GlobalSearchItemDelegate.ViewHolder> {

    /**
     * The class's hash code serves as the view type and is the same for every instance. It only
     * needs to differ from the other delegates' types.
     */
    override fun getViewType(): Int = GlobalSearchItemDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is SearchItemUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(ViewUtils.inflate(parent, R.layout.item_search_result))

    override fun onBindViewHolder(item: SearchItemUiModel, holder: ViewHolder) = holder.bind(item)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // bind sets this each time, and a click can only come after a bind, so the field is set by
        // the time the listener reads it.
        private lateinit var item: SearchItemUiModel

        init {
            // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) if the row left the adapter
            // before the tap was handled.
            itemView.setOnClickListener { itemClickListener(item, bindingAdapterPosition) }
        }

        fun bind(item: SearchItemUiModel) {
            this.item = item
            itemView.itemSearchImageView.loadSearchImage(item.image)
            itemView.itemSearchPrimaryTextView.text = item.title
            itemView.itemSearchSecondaryTextView.text = item.subtitle
            // An empty subtitle, or a body that is null or empty, hides its view so no blank line
            // takes up space.
            itemView.itemSearchSecondaryTextView.setVisible(item.subtitle.isNotEmpty())
            itemView.itemSearchBodyTextView.text = item.body
            itemView.itemSearchBodyTextView.setVisible(!item.body.isNullOrEmpty())
        }
    }
}
