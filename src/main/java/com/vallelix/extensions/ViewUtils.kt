/*
 * Extension helpers that build ColorStateLists for buttons, chips and navigation icons, tint
 * compound drawables on API 21–22, toggle and fade visibility, inflate child layouts and wrap
 * checkbox and Lottie listeners. The visible property links several of them: fadeIn and fadeOut
 * test it to skip redundant animations and set it to show or hide, and the ViewUtils object
 * forwards to it for Java callers.
 */
package com.vallelix.extensions

import android.animation.Animator
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatButton
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.CompoundButtonCompat
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import nl.vallelix.socrates.R

/**
 * The tint follows the current checked state only: checked applies SRC_ATOP and unchecked clears
 * the filter, so call this again after a state change.
 */
fun CompoundButton.setDrawableColorFilter(color: Int) {
    CompoundButtonCompat.getButtonDrawable(this)?.let {
        if (isChecked) {
            it.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        } else {
            it.clearColorFilter()
        }
    }
}

/**
 * Only runs on API 21 and 22. An index from 0 to 3 tints that relative slot alone, and any other
 * index, including the default -1, tints all four: index 2 gives 2..2 and index 5 gives 0..3.
 */
fun TextView.tintCompoundDrawableOnLollipop(@ColorInt color: Int, index: Int = -1, mutate: Boolean = false) {
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
        val range = if (index in 0..3) IntRange(index, index) else 0..3

        for (idx in range) {
            val drawable = compoundDrawablesRelative[idx]

            if (drawable != null) {
                var compatDrawable = DrawableCompat.wrap(drawable)

                // Mutating keeps the tint off other drawables that share this resource's constant
                // state.
                if (mutate) {
                    compatDrawable = compatDrawable.mutate()
                }

                DrawableCompat.setTint(compatDrawable, color)

                compoundDrawables[idx] = compatDrawable
            }
        }
    }
}

/**
 * Only VISIBLE reads true, so INVISIBLE counts as hidden, and setting false always gives GONE.
 */
var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

fun View.fadeIn() {
    if (visible) {
        return
    }

    // The view is shown before animating so that the fade is drawn.
    visible = true
    startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in))
}

fun View.fadeOut() {
    if (!visible) {
        return
    }

    // The view stays visible until onAnimationEnd, so a fadeIn during the fade returns early and
    // the view still ends up GONE.
    val animation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) = Unit

        override fun onAnimationStart(animation: Animation) = Unit

        override fun onAnimationEnd(animation: Animation) {
            visible = false
            // This leaves no finished animation on the view and no callback on the Animation.
            clearAnimation()
            animation.setAnimationListener(null)
        }
    })

    startAnimation(animation)
}

/**
 * No callback fires for this change, and the given listener replaces any earlier one.
 */
fun CompoundButton.setCheckedSilently(checked: Boolean, listener: CompoundButton.OnCheckedChangeListener) {
    setOnCheckedChangeListener(null)
    isChecked = checked
    setOnCheckedChangeListener(listener)
}

/**
 * The disabled state uses alpha 127 of 255, about half opacity, so 0xFF2196F3 becomes 0x7F2196F3.
 */
fun AppCompatButton.tintBackground(@ColorInt color: Int) {
    val stateList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        ),
        intArrayOf(
            color,
            ColorUtils.setAlphaComponent(color, 127)
        )
    )
    ViewCompat.setBackgroundTintList(this, stateList)
}

/**
 * Checked items get the given color, and all other items get the grey_icon_new color.
 */
fun BottomNavigationView.tintItemIcon(@ColorInt color: Int) {
    val states = arrayOf(
        intArrayOf(android.R.attr.state_checked),
        intArrayOf(-android.R.attr.state_checked)
    )

    val colorList = intArrayOf(
        color,
        context.getColorCompat(R.color.grey_icon_new)
    )

    itemIconTintList = ColorStateList(states, colorList)
}

fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View =
    context.inflater.inflate(layoutRes, this, false)

/**
 * Bundles up to four optional lambdas into one added listener, and a null lambda makes that event
 * a no-op.
 */
fun LottieAnimationView.addAnimatorListener(
    onAnimationStart: ((animation: Animator) -> Unit)? = null,
    onAnimationEnd: ((animation: Animator) -> Unit)? = null,
    onAnimationCancel: ((animation: Animator) -> Unit)? = null,
    onAnimationRepeat: ((animation: Animator) -> Unit)? = null
) = addAnimatorListener(
    object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
            onAnimationRepeat?.invoke(animation)
        }

        override fun onAnimationEnd(animation: Animator) {
            onAnimationEnd?.invoke(animation)
        }

        override fun onAnimationCancel(animation: Animator) {
            onAnimationCancel?.invoke(animation)
        }

        override fun onAnimationStart(animation: Animator) {
            onAnimationStart?.invoke(animation)
        }
    }
)

/**
 * The two states are exclusive, so their order does not affect which color applies.
 */
fun Chip.tintTextColor(@ColorInt uncheckedColor: Int, @ColorInt checkedColor: Int) {
    val states = arrayOf(
        intArrayOf(-android.R.attr.state_checked),
        intArrayOf(android.R.attr.state_checked)
    )

    val colorList = intArrayOf(
        uncheckedColor,
        checkedColor
    )

    setTextColor(
        ColorStateList(states, colorList)
    )
}

fun Chip.tintBackgroundColor(@ColorInt uncheckedColor: Int, @ColorInt checkedColor: Int) {
    val states = arrayOf(
        intArrayOf(-android.R.attr.state_checked),
        intArrayOf(android.R.attr.state_checked)
    )

    val colorList = intArrayOf(
        uncheckedColor,
        checkedColor
    )

    chipBackgroundColor = ColorStateList(states, colorList)
}

/** The view helpers above for callers that use the ViewUtils.x(view, ...) form. */
object ViewUtils {
    /**
     * setVisible(view, false) gives GONE, not INVISIBLE.
     */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visible = visible
    }

    @JvmStatic
    fun getVisible(view: View): Boolean = view.visible

    @JvmStatic
    fun inflate(parent: ViewGroup, @LayoutRes layoutRes: Int): View = parent.inflate(layoutRes)

    /**
     * Uses the defaults, so all four drawables are tinted without mutating, and only on API 21–22.
     */
    @JvmStatic
    fun tintCompoundDrawableOnLollipop(view: TextView, @ColorInt color: Int) = view.tintCompoundDrawableOnLollipop(color)

    @JvmStatic
    fun setDrawableColorFilter(button: CompoundButton, @ColorInt color: Int) = button.setDrawableColorFilter(color)
}
