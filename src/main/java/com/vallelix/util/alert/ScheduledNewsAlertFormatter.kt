/*
 * Formats the scheduled-news-published alert by inserting the embedded message title, bolded, into
 * a string resource; a missing embedded message or title yields an empty bold argument.
 */
package com.vallelix.util.alert

import android.content.Context
import android.text.SpannableString
import com.vallelix.extensions.toBold
import com.vallelix.model.Alert
import com.vallelix.util.SpannableStringFormatter
import nl.vallelix.socrates.R

class ScheduledNewsAlertFormatter(private val spannableStringFormatter: SpannableStringFormatter, private val context: Context) {

    fun getAlertText(alert: Alert): SpannableString {
        return spannableStringFormatter.formatSpannableString(context.resources.getString(R.string.ALERT_SCHEDULED_NEWS_PUBLISHED), alert.embedded?.message?.title.orEmpty().toBold())
    }
}
