/*
 * Shows each recipient as a group-style row with an avatar and a name, and reports taps to the
 * listener given to the delegate. The holder is an inner class so it can reach that listener. It
 * keeps the last bound item for the click.
 */
package com.vallelix.controller.adapter.delegates

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.vallelix.api.GlideApp
import com.vallelix.extensions.inflater
import com.vallelix.ui.models.RecipientItemUiModel

import kotlinx.android.synthetic.main.row_group_item.view.*

import nl.vallelix.socrates.R

class RecpientItemDelegate(val recipientClickListener: (model: RecipientItemUiModel) -> Unit) : AdapterDelegate<RecipientItemUiModel, RecpientItemDelegate.ViewHolder> {
    override fun getViewType(): Int = RecipientItemUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean {
        return item is RecipientItemUiModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return parent.context.inflater.inflate(R.layout.row_group_item, parent, false).let {
            ViewHolder(it)
        }
    }

    override fun onBindViewHolder(item: RecipientItemUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item : RecipientItemUiModel

        /**
         * The status and description views of the shared layout are hidden once here, since bind
         * never touches them.
         */
        init {
            // Reads the lateinit item, so a click only works after a bind.
            itemView.setOnClickListener {
                recipientClickListener.invoke(item)
            }
            itemView.statusContainerLinearLayout.visibility = View.GONE
            itemView.groupDesctiptionTextView.visibility = View.GONE
        }
        fun bind(item: RecipientItemUiModel) {
            this.item = item
            itemView.let {
                // Loads the avatar cropped to a circle, with a grey circle shown until it arrives.
                GlideApp.with(it)
                    .load(item.avatar)
                    .placeholder(R.drawable.grey_circle)
                    .circleCrop()
                    .into(it.groupAvatar.target)
            }
            itemView.groupNameTextView.text = item.name
        }
    }
}
