/*
 * Supplies a RecyclerView delegate for a divider row that carries no data: any Divider item
 * inflates the section divider layout, and binding does nothing.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.extensions.inflater
import nl.vallelix.socrates.R

class DividerDelegate(private val context: Context) : AdapterDelegate<DividerDelegate.Divider, DividerDelegate.ViewHolder> {
    /**
     * Derived from the Divider class's hash code, so every Divider item shares one view type.
     */
    override fun getViewType(): Int = Divider::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is Divider

    /**
     * Inflated against the parent without attaching, so the root's XML layout params are applied.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder = ViewHolder(
        context.inflater.inflate(R.layout.row_section_divider, parent, false)
    )

    override fun onBindViewHolder(item: Divider, holder: ViewHolder) {
        // Does nothing
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * A single shared instance; put it in the item list wherever a divider row should appear.
     */
    object Divider
}
