/*
 * Stateless static helpers, callable from Java, for the soft keyboard, dp conversion, tinting of
 * text fields, enlarged touch areas and popup menus. Each one acts directly on the views it is
 * given. The only lasting effect is the TouchDelegate that increaseTouchableArea installs on a
 * view's parent, which clearTouchableArea removes again.
 */
package com.vallelix.util

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.TypedValue
import android.view.KeyEvent
import android.view.TouchDelegate
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.ColorInt
import androidx.annotation.MenuRes
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.material.textfield.TextInputLayout
import nl.vallelix.socrates.R

object UiUtils {

    @JvmStatic
    @JvmOverloads
    fun hideSoftKeyboard(activity: Activity, view: View? = null) {
        // The view's window token is used to hide the keyboard. Without a view it falls back to
        // the focused view, then to the decor view, so there is always a window to hide it from.
        val target = view ?: activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(target.windowToken, 0)
    }

    @JvmStatic
    fun showSoftKeyboard(activity: Activity, view: View) {
        // Focus is requested first because showSoftInput acts on the view that holds input focus.
        view.requestFocus()
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun generateViewId(): Int = View.generateViewId()

    /** The unselected tab text: the toolbar foreground at 70% alpha. */
    @JvmStatic
    fun getTabTextUnselectedColor(@ColorInt foregroundColor: Int): Int = ColorUtils.setAlphaComponent(foregroundColor, 178)

    /**
     * The result is truncated, not rounded: 1.5 dp at density 1.0 gives 1 px.
     */
    @JvmStatic
    fun convertDpsToPixels(context: Context, dps: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.resources.displayMetrics).toInt()

    @JvmStatic
    fun setBackgroundErrorColor(editText: EditText) {
        // mutate() keeps the tint from reaching other fields that share the same drawable state. A
        // field without a background is left untouched.
        editText.background?.mutate()?.setColorFilter(ContextCompat.getColor(editText.context, R.color.error), PorterDuff.Mode.SRC_ATOP)
    }

    @JvmStatic
    fun updateEditTextColors(editText: EditText, @ColorInt color: Int) {
        editText.background?.mutate()?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        // 102 of 255 makes the selection highlight about 40% opaque.
        editText.highlightColor = ColorUtils.setAlphaComponent(color, 102)
    }

    @JvmStatic
    fun updateTextInputLayoutColors(layout: TextInputLayout, @ColorInt color: Int) {
        val colors = ColorStateList.valueOf(color)
        // The outline gets the plain colour, and the hint gets a state list with that one colour
        // in every state. The inner edit text, if there is one, is tinted the same way.
        layout.boxStrokeColor = color
        layout.hintTextColor = colors
        layout.editText?.let { updateEditTextColors(it, color) }
    }

    /** Widens the view's touch area to at least width x height dp, centred on the view. */
    @JvmStatic
    fun increaseTouchableArea(context: Context, view: View, widthDp: Int, heightDp: Int) {
        // A view whose parent is not a View, such as a root view, gets no enlarged area.
        val parent = view.parent as? View ?: return
        // Posting waits for layout, so that getHitRect returns the view's real bounds in the
        // parent's coordinates.
        parent.post {
            val rect = Rect()
            view.getHitRect(rect)
            // Half of the shortfall is added on each side. A 30 px wide view with a 48 px target
            // grows 9 px left and right. A view that is already large enough is never shrunk.
            val extraWidth = (convertDpsToPixels(context, widthDp.toFloat()) - rect.width()).coerceAtLeast(0) / 2
            val extraHeight = (convertDpsToPixels(context, heightDp.toFloat()) - rect.height()).coerceAtLeast(0) / 2
            rect.inset(-extraWidth, -extraHeight)
            // A parent holds a single TouchDelegate, so calling this for a sibling replaces this
            // one.
            parent.touchDelegate = TouchDelegate(rect, view)
        }
    }

    /**
     * Removes whatever delegate the parent holds, including one set up for another child.
     */
    @JvmStatic
    fun clearTouchableArea(view: View) {
        (view.parent as? View)?.touchDelegate = null
    }

    /**
     * Done is handled like Go. A hardware Enter counts only on key-down, so that one press is not
     * handled twice.
     */
    @JvmStatic
    fun isKeyboardActionGoOrEnter(actionId: Int, event: KeyEvent?): Boolean =
        actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE ||
            (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)

    /** Binds a popup with the given menu to clicks on the anchor. */
    @JvmStatic
    fun createPopupMenu(activity: Activity, @MenuRes menu: Int, anchor: View, listener: PopupMenu.OnMenuItemClickListener): PopupMenu =
        PopupMenu(activity, anchor).apply {
            // The menu is inflated once, here. Each later click on the anchor shows the same
            // popup.
            inflate(menu)
            setOnMenuItemClickListener(listener)
            // This replaces any click listener the anchor had before.
            anchor.setOnClickListener { show() }
        }
}
