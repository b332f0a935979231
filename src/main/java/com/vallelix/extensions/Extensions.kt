/*
 * Small UI helpers: colour, drawable, inflater and connectivity lookups on a Context, snackbars
 * anchored on the activity's content view, a transparent status bar, string and URI conversions,
 * and a live character counter for an EditText. Most are one-line delegations to Android or
 * AndroidX calls. The @JvmName ones give Java callers distinct static names.
 */
package com.vallelix.extensions

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.snackbar.Snackbar
import com.vallelix.api.error.ApiError
import com.vallelix.util.helper.SimpleTextWatcher
import nl.vallelix.socrates.R

fun View.setVisible(visible: Boolean) {
    this.visible = visible
}

fun Context.getColorCompat(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

fun Context.getDrawableCompat(@DrawableRes res: Int): Drawable? = ContextCompat.getDrawable(this, res)

val Context.inflater: LayoutInflater
    get() = LayoutInflater.from(this)

/**
 * Java sees this as inflaterOf, which keeps it apart from the getter of the inflater property
 * above.
 */
@JvmName("inflaterOf")
fun Context.getInflater(): LayoutInflater = inflater

val Context.connectivityManager: ConnectivityManager
    get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/**
 * wrap and mutate give this drawable its own state before tinting, so other drawables loaded from
 * the same resource keep their colour.
 */
fun Drawable.setTintCompat(@ColorInt color: Int) = DrawableCompat.setTint(DrawableCompat.wrap(this).mutate(), color)

fun Activity.makeSnackbar(message: String, duration: Int): Snackbar =
    Snackbar.make(findViewById(android.R.id.content), message, duration)

fun Activity.makeSnackbar(@StringRes message: Int, duration: Int): Snackbar = makeSnackbar(getString(message), duration)

/**
 * Without the rename this would compile to the same static method as the
 * Activity.makeSnackbar(String, Int) extension, makeSnackbar(Activity, String, int), and the two
 * would clash.
 */
@JvmName("makeActivitySnackbar")
fun makeSnackbar(activity: Activity, message: String, duration: Int): Snackbar = activity.makeSnackbar(message, duration)

/** Lets the content draw behind a transparent status bar. */
fun makeStatusBarTransparent(activity: Activity) {
    // The layout flags let the content extend under the status bar; the transparent colour then
    // lets it show through.
    activity.window.addSystemUiFlag(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    activity.window.statusBarColor = android.graphics.Color.TRANSPARENT
}

fun String?.emptyToNull(): String? = if (isNullOrEmpty()) null else this

/** subSequence with the bounds clamped to the text. */
fun CharSequence.safeSubSequence(start: Int, end: Int): CharSequence {
    // The end is clamped first and the start is clamped to it, so an inverted range yields an
    // empty result. For example, "abc" with (-2, 10) gives "abc", and with (5, 2) it gives "".
    val safeEnd = end.coerceIn(0, length)
    return subSequence(start.coerceIn(0, safeEnd), safeEnd)
}

/** Characters as the user sees them: an emoji or other surrogate pair counts once. */
fun String.symbolsCount(): Int = codePointCount(0, length)

/** Shows "count/limit" in counter, in the error colour once the text is longer than limit. */
fun EditText.setCharLimitTextView(limit: Int, counter: TextView) {
    // The original colours are kept so the counter can return to them once the text is short
    // enough again.
    val normalColors = counter.textColors
    fun update(text: CharSequence?) {
        // Code points are counted, so an emoji counts as 1; null text counts as 0.
        val count = text?.toString()?.symbolsCount() ?: 0
        counter.text = context.getString(R.string.CHAR_LIMIT_COUNTER, count, limit)
        // With limit 10, an 11-symbol text turns the counter to the error colour, while exactly 10
        // keeps the normal colours.
        if (count > limit) counter.setTextColor(context.getColorCompat(R.color.error)) else counter.setTextColor(normalColors)
    }
    // The counter is filled once for the current text, so it is right before the first keystroke.
    update(text)
    addTextChangedListener(object : SimpleTextWatcher {
        override fun afterTextChanged(editable: Editable) = update(editable)
    })
}

fun String.toUri(): Uri = Uri.parse(this)

fun String.toBold(): CharSequence = SpannableString(this).apply { setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

/** An absolute URI with a scheme and something after it, e.g. "https://host/path" or "mailto:a@b". */
fun String.isValidUri(): Boolean {
    // A parse that throws counts as invalid rather than propagating.
    val uri = runCatching { Uri.parse(this) }.getOrNull() ?: return false
    // "mailto:a@b" passes with scheme "mailto" and part "a@b". "host/path" fails because it has no
    // scheme, and "https:" fails because nothing follows the scheme.
    return !uri.scheme.isNullOrBlank() && !uri.schemeSpecificPart.isNullOrBlank()
}

/** HTTP 4xx: a retry would fail the same way. */
fun ApiError.Code.isClientErrors(): Boolean = status in 400..499
