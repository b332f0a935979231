/*
 * Supplies the search-feedback row to a delegating adapter. It claims SearchFeedbackUiModel items,
 * inflates the row layout and forwards taps to the listener passed in the constructor.
 */
package com.vallelix.ui.globalsearch.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.ViewUtils
import com.vallelix.ui.globalsearch.SearchFeedbackUiModel
import kotlinx.android.synthetic.main.item_search_feedback.view.*
import nl.vallelix.socrates.R

class GlobalSearchFeedbackDelegate(
    private val searchFeedbackItemClickListener: () -> Unit,
) :
    AdapterDelegate<SearchFeedbackUiModel, GlobalSearchFeedbackDelegate.ViewHolder> {

    /**
     * The view type is the hash of this class, so it stays distinct from the other delegates only
     * while their class hashes differ.
     */
    override fun getViewType(): Int =
        GlobalSearchFeedbackDelegate::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is SearchFeedbackUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = ViewUtils.inflate(parent, R.layout.item_search_feedback)
        return ViewHolder(view)
    }

    /**
     * Nothing is bound because the row shows no per-item data, and its click handler is set once
     * when the holder is created.
     */
    override fun onBindViewHolder(
        item: SearchFeedbackUiModel,
        holder: GlobalSearchFeedbackDelegate.ViewHolder,
    ) {
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.feedbackSearchContainer.setOnClickListener {
                searchFeedbackItemClickListener()
            }
        }
    }
}
