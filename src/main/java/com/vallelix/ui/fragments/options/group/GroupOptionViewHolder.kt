/*
 * Binds one option row. init attaches a single click listener that reads whatever model bindTo
 * stored last, so a recycled row reports its current type.
 */
package com.vallelix.ui.fragments.options.group

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vallelix.extensions.visible
import com.vallelix.usecase.GroupOptionType

import nl.vallelix.vallelix.R.id

class GroupOptionViewHolder(
    itemView: View,
    clickHandler: (GroupOptionType) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set by bindTo; a tap before the first bind throws because the lateinit is still unset.
     */
    private lateinit var groupOptionUiModel: GroupOptionUiModel

    init {
        itemView.findViewById<LinearLayout>(id.groupOptionContainer)
            .setOnClickListener { clickHandler(groupOptionUiModel.type) }
    }

    fun bindTo(groupOptionUiModel: GroupOptionUiModel) {
        this.groupOptionUiModel = groupOptionUiModel
        itemView.findViewById<ImageView>(id.groupOptionIcon).setImageResource(groupOptionUiModel.icon)
        with(itemView.findViewById<TextView>(id.groupOptionText)) { text = groupOptionUiModel.title }
        with(itemView.findViewById<TextView>(id.groupOptionDescription)) {
            // A null, empty or whitespace-only description hides the view; any other text shows
            // it.
            this.visible = groupOptionUiModel.description.isNullOrBlank().not()
            this.text = groupOptionUiModel.description
        }
    }
}
