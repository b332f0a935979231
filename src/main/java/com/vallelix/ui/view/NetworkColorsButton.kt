/*
 * Builds a button background from styled colors. init reads the attributes once and derives a
 * disabled color from the normal color and a transparency fraction. It then installs a ripple over
 * a state list that uses the normal color when enabled and the disabled color otherwise. Every
 * constructor runs init, so the Color.RED defaults are always overwritten.
 */
package com.vallelix.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.StateSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.graphics.ColorUtils
import nl.vallelix.vallelix.R

class NetworkColorsButton : AppCompatButton {
    private var backgroundNormalColor = Color.RED
    private var backgroundPressedColor = Color.RED
    private var backgroundFocusedColor = Color.RED
    private var backgroundDisabledColor = Color.RED
    private var backgroundDisabledTransparency = 1.0f

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.NetworkColorsButton, defStyle, 0)

        // Values are read by position rather than by named styleable index, so the order of
        // entries in the NetworkColorsButton attribute array decides which value lands in which
        // field. A missing color reads as 0, which is fully transparent.
        backgroundNormalColor = typedArray.getInt(0, 0)
        backgroundPressedColor = typedArray.getInt(3, 0)
        backgroundFocusedColor = typedArray.getInt(2, 0)
        backgroundDisabledTransparency =
            typedArray.getFraction(1, 1, 1, 1.0f)
        // Alpha is 255 times the fraction, truncated: 0.5 gives 127 and the default 1.0 gives 255.
        // A fraction outside 0 to 1 gives an alpha that setAlphaComponent rejects.
        backgroundDisabledColor = ColorUtils.setAlphaComponent(backgroundNormalColor, (255 * backgroundDisabledTransparency).toInt())

        typedArray.recycle()
        invalidateBackground()
    }

    /**
     * Runs after the fields are set. Each call builds a fresh state list, because the getter below
     * creates a new one on every access.
     */
    private fun invalidateBackground() {
        // Ripple in the text colors over the state-dependent background
        background = RippleDrawable(textColors, stateListDrawableForRipple, null)
    }

    private val stateListDrawableForRipple: StateListDrawable
        get() {
            // StateListDrawable uses the first entry that matches, so the enabled entry must come
            // before the wildcard. Otherwise the wildcard would match every state.
            val stateListDrawable = StateListDrawable()
            // Enabled state
            stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), getDrawableOfColor(backgroundNormalColor))
            // Disabled state (this is the default one)
            stateListDrawable.addState(StateSet.WILD_CARD, getDrawableOfColor(backgroundDisabledColor))
            return stateListDrawable
        }

    private fun getDrawableOfColor(color: Int): Drawable {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        // The radius is in pixels and is not scaled by density.
        gradientDrawable.cornerRadius = 3f
        gradientDrawable.setColor(color)
        return gradientDrawable
    }
}
