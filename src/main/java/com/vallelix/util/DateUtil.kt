/*
 * Shared date and time formats, a relative "time ago" string and an injectable source of the
 * device's time zone.
 */
package com.vallelix.util

import android.content.Context
import android.text.format.DateUtils
import java.text.DateFormat
import org.threeten.bp.ZoneId
import javax.inject.Inject

object DateUtil {
    /**
     * java.text.DateFormat is not synchronized, and these instances are created once in the
     * default locale when DateUtil is first used.
     */
    @JvmField
    val DATE_FORMAT_LOCALIZED: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

    @JvmField
    val TIME_FORMAT_LOCALIZED: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

    /** Relative time to now, such as "5 min. ago". */
    @JvmStatic
    fun timeSince(context: Context, epochMillis: Long): String =
        DateUtils.getRelativeTimeSpanString(
            epochMillis,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        ).toString()
}

/**
 * Reads the system zone on each access, so a change of the device's zone is seen at once.
 */
class DateTimeProvider @Inject constructor() {
    val defaultZoneId: ZoneId
        get() = ZoneId.systemDefault()
}
