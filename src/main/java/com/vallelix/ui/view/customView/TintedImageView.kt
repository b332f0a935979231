/*
 * An image view that tints its current drawable at construction, using the colour from the
 * TintedImageView style attribute, or grey_icon when none is set. Callers can change the tint
 * later.
 */
package com.vallelix.ui.view.customView

import android.content.Context
import android.os.Build
import android.util.AttributeSet

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import nl.vallelix.socrates.R

class TintedImageView : AppCompatImageView {
    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    fun setTintColor(@ColorInt color: Int) {
        val drawable = drawable
        // Without a drawable this does nothing, and a drawable set later is not tinted until this
        // is called again.
        drawable?.let {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()
                DrawableCompat.setTint(wrappedDrawable, color)
                setImageDrawable(wrappedDrawable)
                drawable.invalidateSelf()
            } else {
                // mutate gives this drawable its own state, so the tint does not spread to other
                // views using the same resource.
                DrawableCompat.setTint(drawable.mutate(), color)
            }
        }
    }

    private fun init(attrs: AttributeSet?) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.TintedImageView, 0, 0)
        try {
            setTintColor(typedArray.getColor(0, ContextCompat.getColor(context, R.color.grey_icon)))
        } finally {
            typedArray.recycle()
        }
    }
}
