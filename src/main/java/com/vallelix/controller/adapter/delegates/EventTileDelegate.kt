/*
 * Binds EventTileUiModel tiles: the shared tile parts from TileDelegate, a titled header, and the
 * event block with date text, location and a horizontal strip of audience avatars. It also binds
 * three response buttons and a reminder link. Responding is allowed only for events that are not
 * cancelled and have not yet ended, judged against the clock at bind time. Identity taps are
 * passed to the base class as an empty lambda, so header taps and default avatar taps open
 * nothing.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.HasEventModel.EventResponse
import com.vallelix.ui.models.EventTileUiModel
import com.vallelix.ui.models.Message
import com.vallelix.usecase.StringProvider
import com.vallelix.util.NetworkColors
import com.vallelix.util.isSingleDay
import nl.vallelix.socrates.R
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/** An event: when and where, who comes, and, while it is upcoming and not cancelled, the user's response. */
class EventTileDelegate(
    context: Context,
    onMessageClicked: (Message) -> Unit,
    onMessageOptionsClicked: (Message) -> Unit,
    onPinnedMessageClicked: (Message) -> Unit,
    private val onAnswerClicked: (event: EventTileUiModel, status: EventResponse) -> Unit,
    onRecipientsClicked: (Message) -> Unit,
    onLikeClicked: (Message) -> Unit,
    onLikersClicked: (Message) -> Unit,
    private val onReminderClicked: (eid: String) -> Unit
) : TileDelegate<EventTileUiModel>(
    EventTileUiModel::class.java, context, StringProvider(context), onMessageClicked, onMessageOptionsClicked, {},
    onPinnedMessageClicked, onRecipientsClicked, onLikeClicked, onLikersClicked
) {
    // Both formatters use the default locale. The clock style is read once, so a change to the
    // 24-hour setting applies only to a new delegate.
    private val dayFormat = DateTimeFormatter.ofPattern("EEE d MMM")
    private val timeFormat = DateTimeFormatter.ofPattern(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a")

    override fun onBindViewHolder(item: EventTileUiModel, holder: ViewHolder) {
        val view = holder.itemView
        bindTile(item, holder, item.interactions, item.bubble, item.pinText)
        bindTitle(holder, item.title, item.headerImage, showHeader = true)
        view.findViewById<View>(R.id.eventLayout).setVisible(true)
        view.findViewById<View>(R.id.eventCancelledTextView).setVisible(item.isCancelled)
        view.findViewById<TextView>(R.id.eventDateTextView).text = dateText(item)
        with(view.findViewById<TextView>(R.id.eventLocationTextView)) {
            text = item.location
            setVisible(!item.location.isNullOrBlank())
        }
        with(view.findViewById<RecyclerView>(R.id.eventAudienceRecyclerView)) {
            // Set only once, because a recycled row keeps its layout manager; the adapter itself
            // is rebuilt on every bind.
            if (layoutManager == null) layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = DelegatableAdapter().addDelegate(EventAudienceAvatarAdapterDelegate { onRecipientsClicked(item) })
                .apply { setItems(item.audience) }
            setVisible(item.audience.isNotEmpty())
        }
        // For example, an event that is not cancelled but ended an hour ago hides both the buttons
        // and the reminder.
        val canRespond = !item.isCancelled && item.endDate.isAfter(ZonedDateTime.now())
        view.findViewById<View>(R.id.eventRsvpLayout).setVisible(canRespond)
        bindResponse(view, R.id.eventAttendButton, item, EventResponse.ATTEND)
        bindResponse(view, R.id.eventMaybeButton, item, EventResponse.MAYBE)
        bindResponse(view, R.id.eventDeclineButton, item, EventResponse.NOT_ATTEND)
        with(view.findViewById<View>(R.id.eventReminderTextView)) {
            // The reminder also needs an attend or maybe answer, on top of canRespond.
            setVisible(canRespond && (item.response == EventResponse.ATTEND || item.response == EventResponse.MAYBE))
            setOnClickListener { onReminderClicked(item.eid) }
        }
    }

    private fun bindResponse(view: View, buttonId: Int, item: EventTileUiModel, response: EventResponse) {
        with(view.findViewById<Button>(buttonId)) {
            // The chosen button gets the network's toolbar colour and every other button gets
            // black text; tapping the answer already chosen sends nothing.
            isSelected = item.response == response
            setTextColor(if (isSelected) NetworkColors.getInstance().toolbarBgColor else context.getColorCompat(R.color.black_text))
            setOnClickListener { if (item.response != response) onAnswerClicked(item, response) }
        }
    }

    private fun dateText(item: EventTileUiModel): String {
        // Both ends are shown in the device's zone, whatever zone the model carries.
        val zone = ZoneId.systemDefault()
        val start = item.startDate.withZoneSameInstant(zone)
        val end = item.endDate.withZoneSameInstant(zone)
        // The multi-day checks come first, and the all-day one must come before the timed one
        // because both test !isSingleDay.
        return when {
            !isSingleDay(start, end, item.isAllDay) && item.isAllDay ->
                "${dayFormat.format(start)} – ${dayFormat.format(end.minusDays(1))}"
            !isSingleDay(start, end, item.isAllDay) ->
                "${dayFormat.format(start)} ${timeFormat.format(start)} – ${dayFormat.format(end)} ${timeFormat.format(end)}"
            item.isAllDay -> "${dayFormat.format(start)}, ${stringProvider.eventAllDayString}"
            else -> "${dayFormat.format(start)}, ${stringProvider.getTimeRangeString(timeFormat.format(start), timeFormat.format(end))}"
        }
    }
}
