/*
 * Picks the plural string resource and the count for an event reminder's lead time by sorting the
 * duration into now, minutes, hours or days.
 */
package com.vallelix.ui.fragments.alerts

import android.content.Context
import nl.vallelix.socrates.R
import org.threeten.bp.Duration

class EventReminderAlertMapper(private val context: Context) {
    /**
     * Returns the plural template without filling in any format arguments. The thresholds use
     * whole-unit truncation, so 90 minutes gives toHours() of 1 and takes the hours plural with
     * quantity 1, while 30 seconds takes the minutes plural with quantity 0.
     */
    fun getAlertMessageBaseString(durationBefore: Duration): String =
        when {
            durationBefore.isZero ->
                context.resources.getString(R.string.NOTIFICATION_ALERT_EVENT_STARTING_NOW)

            durationBefore.toHours() < 1 ->
                context.resources.getQuantityString(
                    R.plurals.NOTIFICATION_ALERT_EVENT_STARTING_MINUTES,
                    durationBefore.toMinutes().toInt()
                )

            durationBefore.toDays() < 1 ->
                context.resources.getQuantityString(
                    R.plurals.NOTIFICATION_ALERT_EVENT_STARTING_HOURS,
                    durationBefore.toHours().toInt()
                )

            else ->
                context.resources.getQuantityString(
                    R.plurals.NOTIFICATION_ALERT_EVENT_STARTING_DAYS,
                    durationBefore.toDays().toInt()
                )
        }

    /**
     * Uses the same branches as getAlertMessageBaseString, so the number returned is the quantity
     * that chose the plural form there; change both together.
     */
    fun getTimeUnit(durationBefore: Duration): Int =
        when {
            durationBefore.isZero -> 0
            durationBefore.toHours() < 1 -> durationBefore.toMinutes().toInt()
            durationBefore.toDays() < 1 -> durationBefore.toHours().toInt()
            else -> durationBefore.toDays().toInt()
        }
}
