/*
 * Sets a menu item's title and icon, layering a red counter over the icon when the count is
 * positive. The counter is a private drawable that paints a circle in the icon's top-right corner
 * with the number centred in it.
 */
package com.vallelix.ui.view.actionItemBadge

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.MenuItem
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/** Gives a menu item its icon and title, with a red count badge on the icon when count is above 0. */
object ActionItemBadge {

    @JvmStatic
    fun update(activity: Activity, menuItem: MenuItem, @DrawableRes icon: Int, title: String, count: Int) {
        // If the icon cannot be loaded nothing changes, not even the title.
        val drawable = ContextCompat.getDrawable(activity, icon) ?: return
        menuItem.title = title
        menuItem.icon = if (count > 0) {
            LayerDrawable(arrayOf(drawable, CountDrawable(count.toString(), activity.resources.displayMetrics.density)))
        } else {
            drawable
        }
    }

    private class CountDrawable(private val text: String, density: Float) : Drawable() {
        private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
        private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // 10 scaled by display density, e.g. 20 px at density 2.
            textSize = 10 * density
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            // The radius is a quarter of the width, so the circle touches the right and top edges:
            // with 48 px bounds the centre sits 12 px in from each.
            val radius = bounds.width() / 4f
            val cx = bounds.right - radius
            val cy = bounds.top + radius
            canvas.drawCircle(cx, cy, radius, circle)
            // ascent is negative, so shifting by half of descent plus ascent centres the text
            // vertically on cy.
            canvas.drawText(text, cx, cy - (label.descent() + label.ascent()) / 2, label)
        }

        override fun setAlpha(alpha: Int) {
            circle.alpha = alpha
            label.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            // Only the circle takes the filter; the number keeps its white.
            circle.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
