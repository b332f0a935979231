/*
 * Draws a section title. Each bind writes the model's text and sets the label colour to the
 * current toolbar background colour from NetworkColors, so a reused holder gets both again.
 */
package com.vallelix.ui.globalsearch.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.ui.globalsearch.SearchTitleSectionUiModel
import com.vallelix.util.NetworkColors
import kotlinx.android.synthetic.main.section_search_result.view.*

class GlobalSearchTitleSectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindTo(item: SearchTitleSectionUiModel) {
        itemView.searchSectionTextView.setTextColor(NetworkColors.getInstance().toolbarBgColor)
        itemView.searchSectionTextView.text = item.text
    }
}
