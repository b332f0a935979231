/*
 * A vertical layout that shows either a prompt text or the chosen date and time, and lets the user
 * pick each part through system date and time dialogs. All input, whether from the dialogs, the
 * clear button or updateTime, goes through the _chosenDateTime setter. That setter switches the
 * visible views and stores the value, so the displayed text and the stored value change together.
 */
package com.vallelix.ui.view

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Build
import android.text.format.DateFormat
import android.util.AttributeSet
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.annotation.RequiresApi
import com.vallelix.extensions.DATE_FORMATTER_MONTH_DAY_YEAR
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.format
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

/*
This view toggles a date & time picker; the chosen value is set through the pickers or updateTime()
*/
class DateHourPickerLayout : LinearLayout {
    /**
     * The setter renders from its parameter, so the views show the new value whether it is stored
     * before or after the call.
     */
    private var _chosenDateTime: LocalDateTime? = null
        set(time) {
            showDateTime(time)
            field = time
        }

    /**
     * When no time has been chosen yet, this is 18:00. It is also where the time dialog always
     * starts.
     */
    private val defaultTime = LocalTime.of(18, 0)

    /**
     * The value can only be read from outside; callers set it through updateTime.
     */
    val chosenDateTime: LocalDateTime?
        get() = _chosenDateTime

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * This constructor is limited to Lollipop and newer, because of the four-argument LinearLayout
     * constructor it calls.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    init {
        // Inflates the layout with this view as its parent, then forces a vertical orientation.
        inflate(context, R.layout.layout_date_hour_picker, this)
        orientation = VERTICAL

        val textView = findViewById<TextView>(AppR.id.dateHourPickerTextView)
        textView.setOnClickListener { showDatePicker() }

        val chosenDate = findViewById<TextView>(AppR.id.dateHourPickerChoosenDate)
        chosenDate.setOnClickListener { showDatePicker() }

        val chosenTime = findViewById<TextView>(AppR.id.dateHourPickerChoosenTime)
        chosenTime.setOnClickListener { showTimePicker() }

        val clearDateAndTime = findViewById<ImageView>(AppR.id.dateHourPickerClearTimeAndDate)
        // Clearing sets the value to null, which hides the date and time container and shows the
        // prompt again.
        clearDateAndTime.setOnClickListener { _chosenDateTime = null }
    }

    fun updateTime(time: LocalDateTime?) {
        _chosenDateTime = time
    }

    private fun showDateTime(time: LocalDateTime?) {
        if (time == null) {
            val textView = findViewById<TextView>(AppR.id.dateHourPickerTextView)
            ViewUtils.setVisible(textView, true)
            val textPickedDate = findViewById<LinearLayout>(AppR.id.dateHourPickerChooseDateTimeContainer)
            ViewUtils.setVisible(textPickedDate, false)
        } else {
            val textView = findViewById<TextView>(AppR.id.dateHourPickerTextView)
            ViewUtils.setVisible(textView, false)
            val textDatePicked = findViewById<TextView>(AppR.id.dateHourPickerChoosenDate)
            textDatePicked.text = time.format(DATE_FORMATTER_MONTH_DAY_YEAR)
            val chosenTime = findViewById<TextView>(AppR.id.dateHourPickerChoosenTime)
            // The time is formatted according to whether the device uses 24-hour time.
            chosenTime.text = time.toLocalTime().format(DateFormat.is24HourFormat(context))
            val textPickedDate = findViewById<LinearLayout>(AppR.id.dateHourPickerChooseDateTimeContainer)
            ViewUtils.setVisible(textPickedDate, true)
        }
    }

    private fun showTimePicker() {
        TimePickerDialog(
            context,
            R.style.DatePickerTheme,
            TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
                val time = LocalTime.of(hour, minute)
                // This keeps the stored date and replaces only the time part.
                _chosenDateTime = LocalDateTime.of(_chosenDateTime?.toLocalDate(), time)
            },
            defaultTime.hour,
            defaultTime.minute,
            DateFormat.is24HourFormat(context)
        )
            .show()
    }

    private fun showDatePicker() {
        val currentDate = LocalDate.now()

        val dialog = DatePickerDialog(
            context,
            R.style.DatePickerTheme,
            DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                val date = LocalDate.of(year, month + 1, dayOfMonth)
                // Choosing a date keeps an earlier chosen time, or uses 18:00 if there is none.
                val time = _chosenDateTime?.toLocalTime() ?: defaultTime
                _chosenDateTime = LocalDateTime.of(date, time)
            },
            currentDate.year,
            currentDate.monthValue - 1,
            currentDate.dayOfMonth
        )

        val picker = dialog.datePicker

        // Only allow choosing dates from now on.
        picker.minDate = Instant.now().toEpochMilli()

        dialog.show()
    }
}
