/*
 * Draws list dividers from the theme's listDivider drawable. getItemOffsets leaves a gap of the
 * divider's height under each row that gets one, and onDraw paints into that gap; both decide
 * through isLast, so gap and line agree. Setting divider to null removes both.
 */
package com.vallelix.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/** A line below every row but the last, starting where the row's anchor view starts. */
class DividerItemDecoration(context: Context, @IdRes private val anchorViewId: Int) : RecyclerView.ItemDecoration() {

    var divider: Drawable? = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).let {
        val drawable = it.getDrawable(0)?.mutate()
        it.recycle()
        drawable
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (isLast(view, parent)) 0 else divider?.intrinsicHeight ?: 0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLast(child, parent)) continue
            // Starts below the row's bottom margin and follows translationY, so the line moves
            // with a row during animation.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin + child.translationY.toInt()
            divider.setBounds(child.left + anchorOffset(child), top, right, top + divider.intrinsicHeight)
            divider.draw(canvas)
        }
    }

    private fun isLast(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // A row with no adapter position is treated as last, so it gets neither gap nor line.
        return position == RecyclerView.NO_POSITION || position == (parent.adapter?.itemCount ?: 0) - 1
    }

    /** The anchor's left edge within the row; 0 when the row has no anchor. */
    private fun anchorOffset(row: View): Int {
        var view: View = row.findViewById(anchorViewId) ?: return 0
        var offset = 0
        // Adds each view's left on the way up: an anchor at 16 inside a container at 56 gives 72.
        while (view !== row) {
            offset += view.left
            view = view.parent as? View ?: return 0
        }
        return offset
    }
}
