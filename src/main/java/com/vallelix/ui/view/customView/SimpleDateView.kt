/*
 * Shows an event date either as a single month-and-day pair or as a start-to-end range, switching
 * between two child layouts inflated from view_simple_date. Each setter makes its own layout
 * visible and the other gone, then fills that layout's text views. The range setter that takes
 * month and day strings styles each end through formatMultiDate. The other range overload shows
 * the given text unchanged. Children are looked up by id on every call, so the setters rely on a
 * constructor having already inflated the layout.
 */
package com.vallelix.ui.view.customView

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.util.Locale

import nl.vallelix.socrates.R

class SimpleDateView : FrameLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init()
    }

    /**
     * Every constructor calls this, which attaches the inflated layout as this view's child; the
     * setters below depend on the ids it provides.
     */
    private fun init() = inflate(context, R.layout.view_simple_date, this)

    fun setDate(month: CharSequence, day: CharSequence) {
        with(findViewById<LinearLayout>(R.id.singleDateLinearLayout)) { visibility = View.VISIBLE }
        with(findViewById<LinearLayout>(R.id.multiDateLinearLayout)) { visibility = View.GONE }

        val monthTextView = findViewById<TextView>(R.id.monthTextView)
        // The month is upper-cased in the device's default locale, so "jan" becomes "JAN"; the day
        // is shown as given.
        monthTextView.text = month.toString().uppercase(Locale.getDefault())

        val dayTextView = findViewById<TextView>(R.id.dayTextView)
        dayTextView.text = day
    }

    fun setDateRange(startMonth: String, startDay: String, endMonth: String, endDay: String) {
        with(findViewById<LinearLayout>(R.id.singleDateLinearLayout)) { visibility = View.GONE }
        with(findViewById<LinearLayout>(R.id.multiDateLinearLayout)) { visibility = View.VISIBLE }

        val start = findViewById<TextView>(R.id.multiDateStartTextView)
        start.text = formatMultiDate(context, startMonth, startDay)

        val end = findViewById<TextView>(R.id.multiDateEndTextView)
        end.text = formatMultiDate(context, endMonth, endDay)
    }

    fun setDateRange(startDate: CharSequence, endDate: CharSequence) {
        with(findViewById<LinearLayout>(R.id.singleDateLinearLayout)) { visibility = View.GONE }
        with(findViewById<LinearLayout>(R.id.multiDateLinearLayout)) { visibility = View.VISIBLE }

        val start = findViewById<TextView>(R.id.multiDateStartTextView)
        start.text = startDate

        val end = findViewById<TextView>(R.id.multiDateEndTextView)
        end.text = endDate
    }

    companion object {
        fun formatMultiDate(context: Context, month: String, day: String): SpannableString {
            val textColor = ContextCompat.getColor(context, R.color.event_date_month_color)
            // For month "jan" and day "5" this builds "JAN 5". The span below colours characters 0
            // to 3, the month part, and leaves the space and the day in the default colour.
            val rawDate = "${month.uppercase(Locale.getDefault())} $day"
            val formattedDate = SpannableString(rawDate)
            formattedDate.setSpan(ForegroundColorSpan(textColor), 0, month.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            return formattedDate
        }
    }
}
