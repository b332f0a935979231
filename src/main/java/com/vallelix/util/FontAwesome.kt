/*
 * Renders FontAwesome glyphs as Drawables: TypefaceUtils loads and caches the font, FontAwesome
 * finds a glyph through its string resource, and GlyphDrawable draws it centred and scaled to fill
 * its bounds.
 */
package com.vallelix.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import javax.inject.Inject
import nl.vallelix.socrates.R

object TypefaceUtils {
    private const val FONT_AWESOME_ASSET = "fonts/fontawesome.ttf"
    /**
     * Cached after the first call; it is not synchronized, so two first calls at once can each
     * load the font.
     */
    private var fontAwesome: Typeface? = null

    /** The FontAwesome glyph font from the app's assets; the default typeface when it is not bundled. */
    @JvmStatic
    fun getTypefaceAwesome(context: Context): Typeface = fontAwesome
        ?: (runCatching { Typeface.createFromAsset(context.assets, FONT_AWESOME_ASSET) }.getOrNull() ?: Typeface.DEFAULT)
            .also { fontAwesome = it }
}

/** Draws FontAwesome glyphs as drawables, e.g. for menu icons. */
class FontAwesome @Inject constructor(private val context: Context) {

    fun createDrawableFromUnicode(unicode: String, sizeDp: Float, textSize: Float): Drawable =
        GlyphDrawable(unicode, TypefaceUtils.getTypefaceAwesome(context), UiUtils.convertDpsToPixels(context, sizeDp), textSize)

    /** By icon name, e.g. "users" or "sitemap" (the fa_<name> strings); unknown names get a solid circle. */
    fun createDrawableFromName(name: String, sizeDp: Float, textSize: Float): Drawable {
        // Hyphens become underscores, e.g. "user-plus" looks up fa_user_plus; getIdentifier
        // returns 0 when no such string exists.
        val id = context.resources.getIdentifier("fa_" + name.replace('-', '_'), "string", context.packageName)
        val unicode = context.getString(if (id != 0) id else R.string.fa_circle_solid)
        return createDrawableFromUnicode(unicode, sizeDp, textSize)
    }

    private class GlyphDrawable(
        private val glyph: String,
        typeface: Typeface,
        private val sizePx: Int,
        textSize: Float
    ) : Drawable() {
        /**
         * textSize only sets the reference size; draw scales the glyph to the bounds.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = textSize
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            // E.g. bounds 48 px high with textSize 24 give scale 2; coerceAtLeast avoids a
            // division by zero.
            val scale = bounds.height() / paint.textSize.coerceAtLeast(1f)
            canvas.save()
            canvas.translate(bounds.exactCenterX(), bounds.exactCenterY())
            canvas.scale(scale, scale)
            // Shifting the baseline by half of descent plus ascent centres the glyph vertically on
            // the origin.
            canvas.drawText(glyph, 0f, -(paint.descent() + paint.ascent()) / 2, paint)
            canvas.restore()
        }

        /**
         * sizePx is the dp size converted to pixels in createDrawableFromUnicode.
         */
        override fun getIntrinsicWidth() = sizePx
        override fun getIntrinsicHeight() = sizePx
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        /**
         * Translucent, since only the glyph's pixels are drawn.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
