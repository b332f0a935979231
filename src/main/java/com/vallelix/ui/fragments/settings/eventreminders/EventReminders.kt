/*
 * Shared parts of the event reminder screens: actions, results, the cell and state types, and
 * helpers that build and label cells. reminderCells merges offered and chosen minute values into
 * one sorted, duplicate-free list; reminderText labels minutes as days, hours or minutes;
 * ReminderAdapter shows each cell as a check box and sends its toggles back through a callback.
 */
package com.vallelix.ui.fragments.settings.eventreminders

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.model.EventReminder
import com.vallelix.model.domain.ReminderModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.util.dpToPx
import com.vallelix.viewmodel.rx.OneShot
import nl.vallelix.socrates.R

sealed class EventReminderAction {
    data class Subscribe(val networkEid: String, val messageEid: String) : EventReminderAction()
    data class LoadData(val networkEid: String, val messageEid: String) : EventReminderAction()
    data class SetEventReminder(val networkEid: String, val messageEid: String) : EventReminderAction()
    /**
     * Carries no network eid, unlike the other actions.
     */
    data class SelectEventReminder(val messageEid: String, val minutesBefore: Int, val isSelected: Boolean) : EventReminderAction()
}

sealed class EventReminderResult {
    /** defaultReminders: the network's reminder choices; selectedReminders: the event's chosen ones. */
    data class RemindersLoaded(val defaultReminders: List<EventReminder>, val selectedReminders: List<ReminderModel>) : EventReminderResult()
    data class LoadDataFailed(val throwable: Throwable) : EventReminderResult()
    object SetEventReminderSuccess : EventReminderResult()
    data class SetEventReminderFailed(val throwable: Throwable) : EventReminderResult()
}

/**
 * minutesBefore identifies the choice and also orders the rows.
 */
data class ReminderCell(val minutesBefore: Int, val isSelected: Boolean)

/**
 * The defaults give an empty list with no pending error and no saved signal.
 */
data class EventRemindersState(
    val cells: List<ReminderCell> = emptyList(),
    val error: OneShot<Throwable> = OneShot.empty(),
    val saved: OneShot<Unit> = OneShot.empty()
) : UiStateWithId by UiStateWithIdDelegate()

/** One row per choice: the offered ones plus any chosen one the network no longer offers. */
fun reminderCells(offered: List<EventReminder>, selected: Collection<Int>) =
    (offered.map { it.minutesBefore } + selected).distinct().sorted().map { ReminderCell(it, it in selected) }

/** E.g. 0 "At the start of the event", 90 "90 minutes before", 120 "2 hours before", 2880 "2 days before". */
fun reminderText(context: Context, minutes: Int): String {
    val res = context.resources
    return when {
        // Zero must be checked first, since 0 % 1440 is also 0 and would read as zero days.
        minutes == 0 -> res.getString(R.string.EVENT_REMINDER_AT_START)
        // Whole days are checked before hours: 2880 % 1440 == 0 gives 2 days, while 120 fails this
        // and becomes 2 hours below.
        minutes % MINUTES_A_DAY == 0 -> res.getQuantityString(R.plurals.EVENT_REMINDER_DAYS_BEFORE, minutes / MINUTES_A_DAY, minutes / MINUTES_A_DAY)
        // 90 % 60 is 30, so 90 falls through to minutes; the count serves both to pick the plural
        // form and as the format argument.
        minutes % 60 == 0 -> res.getQuantityString(R.plurals.EVENT_REMINDER_HOURS_BEFORE, minutes / 60, minutes / 60)
        else -> res.getQuantityString(R.plurals.EVENT_REMINDER_MINUTES_BEFORE, minutes, minutes)
    }
}

/**
 * Minutes in a day, 24 × 60.
 */
private const val MINUTES_A_DAY = 1440

/** A check box per reminder choice; a tap reports the minutes and the new checked state. */
class ReminderAdapter(private val onToggle: (Int, Boolean) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each new list redraws every row, without diffing.
     */
    var cells: List<ReminderCell> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = cells.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Padding and minimum height are given in dp and turned into pixels through dpToPx.
        val padding = 16.dpToPx(parent.context)
        val box = CheckBox(parent.context).apply {
            // Every row's check box gets this same id.
            id = R.id.eventReminderCheckbox
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            minHeight = 48.dpToPx(parent.context)
            setPadding(padding, 0, padding, 0)
        }
        return object : RecyclerView.ViewHolder(box) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cell = cells[position]
        (holder.itemView as CheckBox).apply {
            // Clearing the listener first keeps the isChecked assignment below from reporting a
            // toggle for a recycled row.
            setOnCheckedChangeListener(null)
            text = reminderText(context, cell.minutesBefore)
            isChecked = cell.isSelected
            // The lambda captures this cell, so a toggle reports the minutes of the row as it was
            // bound.
            setOnCheckedChangeListener { _, checked -> onToggle(cell.minutesBefore, checked) }
        }
    }
}
