/*
 * Claims every GroupOptionUiModel item, inflates an item_group_option row and gives its
 * GroupOptionViewHolder the click handler, so tapping a row reports its GroupOptionType.
 */
package com.vallelix.ui.fragments.options.group

import android.view.ViewGroup

import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.inflater
import com.vallelix.usecase.GroupOptionType

import nl.vallelix.socrates.R

class GroupOptionDelegate(
    private val clickHandler: (GroupOptionType) -> Unit
) : AdapterDelegate<GroupOptionUiModel, GroupOptionViewHolder> {

    override fun getViewType(): Int {
        // The class object's hash is the same for every instance of this delegate within one
        // process.
        return GroupOptionDelegate::class.java.hashCode()
    }

    /**
     * Ignores viewType and decides by item type alone.
     */
    override fun isForViewType(item: Any, viewType: Int): Boolean {
        return item is GroupOptionUiModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): GroupOptionViewHolder {
        return GroupOptionViewHolder(
            parent.context.inflater.inflate(R.layout.item_group_option, parent, false),
            clickHandler
        )
    }

    override fun onBindViewHolder(item: GroupOptionUiModel, holder: GroupOptionViewHolder) {
        holder.bindTo(item)
    }
}
