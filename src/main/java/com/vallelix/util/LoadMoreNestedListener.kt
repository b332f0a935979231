/*
 * Calls callback when a NestedScrollView is scrolled down to the bottom of its last child, using
 * the same isLoading and hasMore rules as LoadMoreListener.
 */
package com.vallelix.util

import androidx.core.widget.NestedScrollView

class LoadMoreNestedListener(
    private val callback: () -> Unit
) : NestedScrollView.OnScrollChangeListener {

    var isLoading = false
    var hasMore = true

    override fun onScrollChange(
        v: NestedScrollView?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        if (!isLoading && hasMore) {
            val view = v?.getChildAt(v.childCount - 1)
            if (v != null && view != null) {
                // A 2000 px child in an 800 px view gives 1200, so a downward scroll reaching
                // scrollY 1200 fires; upward scrolls are ignored.
                val diff = view.measuredHeight - v.measuredHeight
                if (scrollY >= diff && scrollY > oldScrollY) {
                    isLoading = true
                    callback()
                }
            }
        }
    }
}
