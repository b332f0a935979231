/*
 * Property delegates that keep Fragment arguments in its arguments Bundle under the property's
 * name, plus an unsynchronized lazy, dp conversion, a single-day check for events and shortcuts to
 * NetworkColorUtils. The three argument factories differ only in how they read; all of them write
 * through FragmentArgument.setValue.
 */
package com.vallelix.util

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.Menu
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import org.threeten.bp.ZonedDateTime
import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A fragment argument stored under the property's name, so it survives re-creation. A null value is
 * stored as a missing key (see setValue), so an argument never set reads as null.
 */
fun <T> argument(): ReadWriteProperty<Fragment, T> = FragmentArgument { args, key ->
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    args?.get(key) as T
}

/**
 * Like argument, but the type admits null.
 */
fun <T> argumentOrNull(): ReadWriteProperty<Fragment, T?> = FragmentArgument { args, key ->
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    args?.get(key) as T?
}

/**
 * containsKey tells a missing key apart, e.g. an Int argument never set with default 0 reads 0;
 * setValue removes the key for null, so null also gives the default.
 */
fun <T> argumentOrDefault(default: T): ReadWriteProperty<Fragment, T> = FragmentArgument { args, key ->
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    if (args != null && args.containsKey(key)) args.get(key) as T else default
}

/**
 * read gets the Bundle, which is null while nothing was ever set.
 */
private class FragmentArgument<T>(private val read: (Bundle?, String) -> T) : ReadWriteProperty<Fragment, T> {
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T = read(thisRef.arguments, property.name)

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        // The first write creates the Bundle and attaches it to the fragment.
        val args = thisRef.arguments ?: Bundle().also { thisRef.arguments = it }
        val key = property.name
        @Suppress("UNCHECKED_CAST")
        when (value) {
            null -> args.remove(key)
            is String -> args.putString(key, value)
            is Int -> args.putInt(key, value)
            is Long -> args.putLong(key, value)
            is Boolean -> args.putBoolean(key, value)
            is Float -> args.putFloat(key, value)
            is Double -> args.putDouble(key, value)
            is CharSequence -> args.putCharSequence(key, value)
            is Parcelable -> args.putParcelable(key, value)
            is ArrayList<*> -> if (value.all { it is Parcelable }) args.putParcelableArrayList(key, value as ArrayList<Parcelable>) else args.putSerializable(key, value)
            is Serializable -> args.putSerializable(key, value)
            else -> throw IllegalArgumentException("Argument $key of type ${value!!::class.java} cannot go in a Bundle")
        }
    }
}

/**
 * NONE skips locking, so the value must only be touched from one thread.
 */
fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

/**
 * E.g. 16 dp at density 2.0 gives 32 px; toInt truncates.
 */
fun Int.dpToPx(context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics).toInt()

/** An all-day event's end is the start of the day after it, so that day does not count. */
fun isSingleDay(start: ZonedDateTime, end: ZonedDateTime, allDay: Boolean): Boolean {
    // E.g. an all-day event from 5 May ending 6 May 00:00 has last day 5 May, so it is single-day;
    // a timed event ending 6 May 09:00 spans two days.
    val lastDay = if (allDay) end.toLocalDate().minusDays(1) else end.toLocalDate()
    // An end before the start also counts as one day.
    return !lastDay.isAfter(start.toLocalDate())
}

/**
 * These shortcuts only forward to NetworkColorUtils.
 */
fun ProgressBar.setDefaultProgressBarColor() = NetworkColorUtils.setDefaultProgressBarColor(this)

fun Menu.setMenuIconsTint(color: Int? = null) = NetworkColorUtils.setMenuIconsTint(this, color)

fun Activity.updateToolbarAndStatusBarColors(toolbar: Toolbar) = NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
