/*
 * Renders Title items as heading rows in a delegate-based adapter. isForViewType matches Title
 * items, and getViewType is keyed by the Title class hash. onCreateViewHolder inflates row_title
 * with the given context's inflater, and bind copies the title text into the row.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.vallelix.extensions.inflater

import kotlinx.android.synthetic.main.row_title.view.*

import nl.vallelix.socrates.R

class TitleDelegate(
    private val context: Context
) : AdapterDelegate<Title, TitleDelegate.ViewHolder> {

    override fun getViewType() = Title::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is Title

    override fun onCreateViewHolder(group: ViewGroup): ViewHolder {
        // Inflated against the parent without attaching, so layout params from the XML root are applied.
        val view = context.inflater.inflate(R.layout.row_title, group, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(item: Title, holder: ViewHolder) = holder.bind(item)

    /**
     * Declared as a nested class, not inner, so the holder keeps no reference to the delegate or
     * its context.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(title: Title) {
            itemView.titleTextView.text = title.title
        }
    }
}
