/*
 * Renders a titled link row in a RecyclerView and passes the bound LinkUiModel to the listener
 * when the row is tapped; by default the listener does nothing.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.vallelix.extensions.inflater
import com.vallelix.viewmodel.featured.LinkUiModel

import kotlinx.android.synthetic.main.row_link.view.*

import nl.vallelix.socrates.R

class LinkDelegate(
    private val context: Context,
    private val listener: (LinkUiModel) -> Unit = {}
) : AdapterDelegate<LinkUiModel, LinkDelegate.ViewHolder> {

    override fun getViewType(): Int = LinkUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean {
        return item is LinkUiModel
    }

    override fun onCreateViewHolder(group: ViewGroup): ViewHolder {
        return ViewHolder(
            itemView = context.inflater.inflate(R.layout.row_link, group, false),
            listener
        )
    }

    override fun onBindViewHolder(item: LinkUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    class ViewHolder(
        itemView: View,
        listener: (LinkUiModel) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private lateinit var item: LinkUiModel

        /**
         * The click listener is set once per holder and reads item at tap time, so it reports the
         * model from the latest bind; bind must have run before the first tap.
         */
        init {
            itemView.setOnClickListener {
                listener(item)
            }
        }

        fun bind(link: LinkUiModel) {
            item = link
            itemView.linkTextView.text = link.title
        }
    }
}
