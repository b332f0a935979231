/*
 * Draws a drawable inline in text, centred on the line rather than resting on the baseline.
 * getSize widens the line's font metrics so a tall image fits around the text's vertical centre.
 * draw then shifts the canvas so the image sits midway between the line's top and bottom.
 */
package com.vallelix.ui.view.customView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ImageSpan
import androidx.annotation.DrawableRes

/** An image span centred on the text line instead of sitting on the baseline. */
class CenteredImageSpan(context: Context, @DrawableRes resourceId: Int) : ImageSpan(context, resourceId) {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val bounds = drawable.bounds
        if (fm != null) {
            val font = paint.fontMetricsInt
            // The midpoint of ascent and descent. For example, ascent -40 and descent 10 give -40
            // + 50 / 2 = -15.
            val center = font.ascent + (font.descent - font.ascent) / 2
            fm.ascent = minOf(font.ascent, center - bounds.height() / 2)
            fm.descent = maxOf(font.descent, center + bounds.height() / 2)
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
        // The advance width is the drawable's right bound, which equals its width when its bounds
        // start at 0.
        return bounds.right
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val drawable = drawable
        canvas.save()
        // This offset centres the image in the line box. For example, top 0, bottom 60 and height
        // 20 give (0 + 60 - 20) / 2 = 20.
        canvas.translate(x, (top + bottom - drawable.bounds.height()) / 2f)
        drawable.draw(canvas)
        canvas.restore()
    }
}
