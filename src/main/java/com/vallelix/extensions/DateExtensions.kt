package com.vallelix.extensions

import android.content.Context
import android.text.format.DateUtils
import java.util.Locale
import org.threeten.bp.Instant
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

val DATE_FORMATTER_MONTH_DAY_YEAR: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy")

private fun timeFormatter(is24Hour: Boolean) = DateTimeFormatter.ofPattern(if (is24Hour) "HH:mm" else "h:mm a", Locale.getDefault())

/** "21:30", or "9:30 PM" on a 12-hour clock; toLocalTime reads it back. */
fun LocalTime.format(is24Hour: Boolean): String = format(timeFormatter(is24Hour))

fun formatTime(time: LocalTime, is24Hour: Boolean): String = time.format(is24Hour)

fun String.toLocalTime(is24Hour: Boolean): LocalTime = LocalTime.parse(this, timeFormatter(is24Hour))

/**
 * Date and time for display in the device's zone and locale, e.g. "Mar 3, 14:00". The year is
 * shown when it is not the current one, or always with showYear.
 */
@JvmOverloads
fun Instant.beautify(context: Context, showYear: Boolean = false): String {
    val millis = toEpochMilli()
    var flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH
    if (showYear || atZone(ZoneId.systemDefault()).year != Instant.now().atZone(ZoneId.systemDefault()).year) {
        flags = flags or DateUtils.FORMAT_SHOW_YEAR
    }
    return DateUtils.formatDateTime(context, millis, flags)
}
