/*
 * Pages a RecyclerView that uses a LinearLayoutManager: callback runs once the last visible item
 * comes within loadMoreThreshold of the adapter's item count. isLoading is set before the callback
 * and must be reset by the caller when the load ends. Setting hasMore to false stops further
 * triggers.
 */
package com.vallelix.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter

class LoadMoreListener(
    private val adapter: DelegatableAdapter,
    private val loadMoreThreshold: Int = 5,
    private val callback: () -> Unit
) : RecyclerView.OnScrollListener() {

    var isLoading = false
    var hasMore = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        trigger(recyclerView)
    }

    /**
     * Can be called directly to check the position without waiting for a scroll event.
     */
    fun trigger(recyclerView: RecyclerView) {
        if (!isLoading && hasMore) {
            with(recyclerView.layoutManager as? LinearLayoutManager) {
                // With 20 items and a threshold of 5, this fires at last visible position 15 or
                // more; other layout manager types never fire.
                if (this != null && this.findLastVisibleItemPosition() >= (adapter.items.size - loadMoreThreshold)) {
                    isLoading = true
                    callback()
                }
            }
        }
    }
}
