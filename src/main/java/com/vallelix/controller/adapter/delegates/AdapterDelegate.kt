package com.vallelix.controller.adapter.delegates

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** One row kind of a [com.vallelix.controller.adapter.DelegatableAdapter]. */
interface AdapterDelegate<T, VH : RecyclerView.ViewHolder> {
    fun getViewType(): Int

    fun isForViewType(item: Any, position: Int): Boolean

    fun onCreateViewHolder(parent: ViewGroup): VH

    fun onBindViewHolder(item: T, holder: VH)
}

/** Binds partial changes; called only with a non-empty payload list. */
interface AdapterDelegateWithPayload<T, VH : RecyclerView.ViewHolder> : AdapterDelegate<T, VH> {
    fun onBindViewHolder(item: T, holder: VH, payloads: MutableList<Any>)
}
