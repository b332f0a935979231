/*
 * Builds the alert text for an event reminder by bolding the alert body and formatting it into a
 * base message the mapper picks from the reminder's lead time.
 */
package com.vallelix.util.alert

import android.text.SpannableString
import com.vallelix.extensions.toBold
import com.vallelix.model.Alert
import com.vallelix.ui.fragments.alerts.EventReminderAlertMapper
import com.vallelix.util.SpannableStringFormatter
import org.threeten.bp.Duration

class EventReminderAlertFormatter(private val eventReminderAlertMapper: EventReminderAlertMapper, private val spannableStringFormatter: SpannableStringFormatter) {

    fun getAlertText(alert: Alert): SpannableString {
        val messageTitle = alert.body.orEmpty().toBold()
        val duration = Duration.ofMinutes(alert.minutesBefore)
        val timeUnit = eventReminderAlertMapper.getTimeUnit(duration)
        val baseString = eventReminderAlertMapper.getAlertMessageBaseString(duration)
        // At zero minutes only the title is passed; otherwise the bold time unit precedes it as
        // the first format argument.
        return if (alert.minutesBefore == 0L) {
            spannableStringFormatter.formatSpannableString(baseString, messageTitle)
        } else {
            spannableStringFormatter.formatSpannableString(baseString, timeUnit.toString().toBold(), messageTitle)
        }
    }
}
