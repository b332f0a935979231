/*
 * Shows a mixed list by handing each position to the first registered delegate whose isForViewType
 * accepts its item. That delegate's view type then picks the delegate that creates and binds the
 * holder in onCreateViewHolder and onBindViewHolder. Delegates are matched in the order
 * addDelegate added them, so a broad delegate added early shadows later ones. The items list is
 * the shared state: setItems and setItemsWithDiffs replace it, while updateItem, removeItem and
 * addItem edit it in place and send the matching fine-grained notification. An optional listener
 * hears each bound position.
 */
package com.vallelix.controller.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.controller.adapter.delegates.AdapterDelegateWithPayload

/** A list of mixed items; each item is shown by the first delegate that claims it. */
class DelegatableAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the adapter position after every bind, whether or not payloads were given.
     */
    interface ItemBoundListener {
        fun onPositionBound(position: Int)
    }

    private val delegates = mutableListOf<AdapterDelegate<Any, RecyclerView.ViewHolder>>()
    private var itemBoundListener: ItemBoundListener? = null

    /** Assigning replaces the list and redraws it. */
    var items: MutableList<Any> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    @Suppress("UNCHECKED_CAST")
    fun addDelegate(delegate: AdapterDelegate<*, *>): DelegatableAdapter {
        // The cast is unchecked. Binding later passes items to this delegate by view type, so this
        // relies on its view type matching only the items it accepts.
        delegates += delegate as AdapterDelegate<Any, RecyclerView.ViewHolder>
        return this
    }

    fun setItemBoundListener(listener: ItemBoundListener): DelegatableAdapter {
        itemBoundListener = listener
        return this
    }

    @JvmName("replaceItems")
    fun setItems(items: List<Any>) {
        // Copies the list, so later edits through updateItem, removeItem or addItem never touch
        // the caller's list.
        this.items = items.toMutableList()
    }

    /** The callback compares the old items with data; the adapter then holds a copy of data. */
    fun setItemsWithDiffs(data: List<Any>?, diffCallback: DiffUtil.Callback) {
        // Calculated first, while the adapter still holds the list the callback was built against;
        // the changes are dispatched only after the new list is in place.
        val diff = DiffUtil.calculateDiff(diffCallback)
        items = data.orEmpty().toMutableList()
        diff.dispatchUpdatesTo(this)
    }

    fun updateItem(item: Any, position: Int, forceUpdate: Boolean = false) {
        // Out-of-range positions are ignored, and an equal item is skipped unless forced. For
        // example, updateItem(sameItem, 2) does nothing, while updateItem(sameItem, 2, true)
        // rebinds row 2.
        if (position !in items.indices || (!forceUpdate && items[position] == item)) return
        items[position] = item
        notifyItemChanged(position)
    }

    fun removeItem(position: Int) {
        if (position !in items.indices) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun addItem(item: Any) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // When no delegate claims the item, this throws with the item's class and position in the
        // message.
        return delegates.firstOrNull { it.isForViewType(item, position) }?.getViewType()
            ?: throw IllegalStateException("No delegate for ${item.javaClass.name} at $position")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        delegates.first { it.getViewType() == viewType }.onCreateViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        onBindViewHolder(holder, position, mutableListOf())

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // The delegate is found by the holder's view type; first throws NoSuchElementException if
        // no delegate has that type.
        val delegate = delegates.first { it.getViewType() == holder.itemViewType }
        if (payloads.isNotEmpty() && delegate is AdapterDelegateWithPayload) {
            delegate.onBindViewHolder(items[position], holder, payloads)
        } else {
            delegate.onBindViewHolder(items[position], holder)
        }
        itemBoundListener?.onPositionBound(position)
    }
}
