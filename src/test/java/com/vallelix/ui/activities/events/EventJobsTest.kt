/*
 * Robolectric tests of events against the test backend: the event detail with its answer chips and
 * counters, an answer the backend refuses, cancel and reinstate through the timeline view model,
 * the More menu events list with its filters, and reminders per event and by default. postEvent
 * creates each event on the backend at fixed hours on a chosen day, so a far-future day lists as
 * upcoming and a past day as past. The helpers read the detail's action chips and counter text,
 * and the waits check the UI and the backend record together. RecyclerViews are measured and laid
 * out by hand before their children are read.
 */
package com.vallelix.ui.activities.events

import android.view.ViewGroup
import com.vallelix.testing.TimelineBackend
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import android.text.Spanned
import android.text.style.ClickableSpan
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.vallelix.ui.activities.AudienceListActivity
import com.vallelix.ui.activities.EventDetailActivity
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.fragments.settings.eventreminders.DefaultEventReminderSettingsActivity
import com.vallelix.ui.fragments.settings.eventreminders.eventremindersettings.EventReminderSettingsDialogFragment
import com.vallelix.ui.fragments.settings.eventreminders.reminderText
import com.vallelix.viewmodel.timeline.TimelineViewModel
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class EventJobsTest {

    /**
     * Posts an event from 10:00 to 12:00 UTC on the given day, with text and location built from
     * the title; the result is used as the event's EID.
     */
    private fun postEvent(title: String, day: String = "2099-03-01") = TimelineBackend.post("event", mapOf("title" to title, "text" to "About $title",
        "event" to mapOf("start" to mapOf("dateTime" to "${day}T10:00:00+00:00"), "end" to mapOf("dateTime" to "${day}T12:00:00+00:00"),
            "allDay" to false, "canceled" to false, "location" to mapOf("description" to "Room $title"))))

    /**
     * The rsvp stored in the event message's endUserMetadata.
     */
    private fun rsvp(eid: String) = TimelineBackend.message(eid)["endUserMetadata"].asJsonObject["rsvp"].asString

    /**
     * Every child of the actions row is cast to Chip, so any other view there would throw.
     */
    private fun chips(detail: EventDetailActivity): List<Chip> =
        detail.findViewById<ViewGroup>(R.id.detailActionsLayout).let { row -> (0 until row.childCount).map { row.getChildAt(it) as Chip } }

    /**
     * The Maybe chip is taken as the sign that answering is offered; the canceled event shows
     * none.
     */
    private fun canAnswer(detail: EventDetailActivity) = chips(detail).any { it.text == detail.getString(R.string.EVENT_FILTER_PRESENCE_MAYBE) }

    private fun chip(detail: EventDetailActivity, label: Int) = chips(detail).first { it.text == detail.getString(label) }

    /**
     * Returns once the answer chips are shown, so callers can click them right away.
     */
    private fun openDetail(eid: String): EventDetailActivity {
        val detail = AppFlow.show<EventDetailActivity>(EventDetailActivity.getIntent(AppFlow.app, "n-acme", eid, false))
        AppFlow.idleUntil("the event's answers") { canAnswer(detail) }
        return detail
    }

    private fun counters(detail: EventDetailActivity) = detail.findViewById<TextView>(R.id.detailCountersTextView).text.toString()

    /**
     * Builds the "label: n" piece that the counter text is checked for.
     */
    private fun attending(detail: EventDetailActivity, n: Int) = "${detail.getString(R.string.EVENT_FILTER_PRESENCE_ATTENDING)}: $n"

    /** The detail shows when, where and how the audience answered; ann's answer is stored and counted. */
    @Test
    fun eventDetailShowsTheEventAndTakesTheAnswer() {
        val eid = postEvent("Team lunch")
        AppFlow.openMain()
        val detail = openDetail(eid)
        assertTrue(detail.findViewById<TextView>(R.id.detailInfoTextView).text.contains("Room Team lunch"))
        // Passing the counters as the message shows the actual text on failure.
        assertTrue(counters(detail), counters(detail).contains(attending(detail, 0)))

        chip(detail, R.string.EVENT_FILTER_PRESENCE_ATTENDING).performClick()
        // Attending is stored as yes.
        AppFlow.idleUntil("ann's answer stored") { rsvp(eid) == "yes" }
        // The count moves from 0 to 1 once the answer is stored.
        AppFlow.idleUntil("one attending") { counters(detail).contains(attending(detail, 1)) }
        assertTrue(chip(detail, R.string.EVENT_FILTER_PRESENCE_ATTENDING).isChecked)
    }

    /** An answer the backend refuses (the event was canceled meanwhile) leaves the answer and counts as they were. */
    @Test
    fun refusedAnswerIsRolledBack() {
        val eid = postEvent("Fire drill")
        AppFlow.openMain()
        val detail = openDetail(eid)
        // Cancels the event behind the open detail, so the backend refuses the answer the chip
        // sends.
        TimelineBackend.api("POST", "networks/n-acme/events/$eid/cancel")
        chip(detail, R.string.EVENT_FILTER_PRESENCE_ATTENDING).performClick()
        try {
            // The wait ends only when the count is back at 0 and no chip is checked.
            AppFlow.idleUntil("the refusal shown") { counters(detail).contains(attending(detail, 0)) && chips(detail).none { it.isChecked } }
        } catch (e: AssertionError) {
            // Rethrows with the shown counters and chip states to explain a failed wait.
            throw AssertionError("shown: ${counters(detail)} ${chips(detail).map { it.text.toString() + it.isChecked }}", e)
        }
        // unspecified is the stored value when no answer was given.
        assertEquals("unspecified", rsvp(eid))
        assertTrue(counters(detail), counters(detail).contains(attending(detail, 0)))
    }

    /** The event option cancels the event and reinstates it; the open detail follows. */
    @Test
    fun cancelAndReinstateEvent() {
        val eid = postEvent("Summer barbecue")
        val main = AppFlow.openMain()
        val detail = openDetail(eid)
        // Cancel and reinstate go through the main screen's TimelineViewModel.
        val timeline = ViewModelProvider(main, main.viewModelsFactory)[TimelineViewModel::class.java]
        val info = detail.findViewById<TextView>(R.id.detailInfoTextView)

        timeline.cancelEvent("n-acme", eid)
        AppFlow.idleUntil("the event canceled") { TimelineBackend.message(eid)["event"].asJsonObject["canceled"].asBoolean }
        // The open detail follows the backend: it shows the canceled notice and drops the answer
        // chips.
        AppFlow.idleUntil("the canceled detail") { info.text.contains(detail.getString(R.string.MESSAGE_EVENT_CANCELLED)) && !canAnswer(detail) }

        timeline.reinstateEvent("n-acme", eid)
        AppFlow.idleUntil("the event reinstated") { !TimelineBackend.message(eid)["event"].asJsonObject["canceled"].asBoolean }
        // Reinstated, the notice goes and the answer chips come back.
        AppFlow.idleUntil("the reinstated detail") { !info.text.contains(detail.getString(R.string.MESSAGE_EVENT_CANCELLED)) && canAnswer(detail) }
    }

    /** More ▸ Events lists upcoming or past events under week headers, narrowed by ann's answer; an event's counter lists who answered so. */
    @Test
    fun eventsListFiltersEventsAndTheCounterListsTheAudience() {
        // One past event and one upcoming event answered maybe, so both the time filter and the
        // answer filter have something to tell apart.
        postEvent("Spring fair", day = "2020-04-01")
        val review = postEvent("Design review", day = "2098-01-01")
        TimelineBackend.api("PUT", "networks/n-acme/events/$review/rsvp?status=maybe")
        val main = AppFlow.openMain()
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigation).selectedItemId = R.id.moreMenuScreen
        // Finds the Events item of the More menu's NavigationView by its title, or null until the
        // menu is there.
        fun entry() = AppFlow.find<NavigationView>(main.window.decorView)?.menu?.let { m -> (0 until m.size()).map(m::getItem) }?.firstOrNull { it.title == "Events" }
        AppFlow.idleUntil("the Events entry") { entry() != null }
        // Shows the events screen from the item's intent instead of tapping it.
        val events = AppFlow.show<MoreMenuNavigationActivity>(entry()!!.intent)
        fun shows(vararg shown: String, hidden: String) = AppFlow.idleUntil("${shown.toList()} without $hidden: ${AppFlow.texts(events)}") {
            // Lays out the whole window tall enough that the lists bind their rows before the
            // texts are read.
            events.window.decorView.let { it.measure(0, 0); it.layout(0, 0, 1080, 20000) }
            AppFlow.texts(events).let { it.containsAll(shown.toList()) && hidden !in it }
        }
        // Upcoming events sit under a Later header and past ones under Earlier.
        shows("Design review", "Later", hidden = "Spring fair")
        AppFlow.tap(events, events.getString(R.string.EVENT_FILTER_SORT_PAST))
        shows("Spring fair", "Earlier", hidden = "Design review")
        AppFlow.tap(events, events.getString(R.string.EVENT_FILTER_SORT_UPCOMING))
        // With upcoming kept, the Maybe filter must leave the event answered maybe and hide
        // another fixture event.
        AppFlow.tap(events, events.getString(R.string.EVENT_FILTER_PRESENCE_MAYBE))
        shows("Design review", hidden = "Quarterly kick-off")

        AppFlow.tap(events, "Design review")
        val detail = AppFlow.show<EventDetailActivity>(AppFlow.nextStarted(events))
        AppFlow.idleUntil("one maybe") { counters(detail).contains("${detail.getString(R.string.EVENT_FILTER_PRESENCE_MAYBE)}: 1") }
        val text = detail.findViewById<TextView>(R.id.detailCountersTextView).text as Spanned
        // Finds the clickable span whose text starts with the Maybe label and clicks it as a tap
        // on the counters would.
        text.getSpans(0, text.length, ClickableSpan::class.java)
            .first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)).startsWith(detail.getString(R.string.EVENT_FILTER_PRESENCE_MAYBE)) }
            .onClick(detail.findViewById(R.id.detailCountersTextView))
        val audience = AppFlow.show<AudienceListActivity>(AppFlow.nextStarted(detail))
        // The audience list names the user who answered maybe.
        AppFlow.waitForText(audience, "Ann de Vries")
    }

    /**
     * Lays out the root at 1080 by 1920 so the RecyclerView binds its rows, then returns its
     * children; every child must be a CheckBox.
     */
    private fun boxes(root: android.view.View, id: Int): List<CheckBox> {
        root.measure(0, 0)
        root.layout(0, 0, 1080, 1920)
        return root.findViewById<RecyclerView>(id).let { list -> (0 until list.childCount).map { list.getChildAt(it) as CheckBox } }
    }

    /** Reminders picked for one event, from "Reminders" on its timeline tile (ann has answered), are stored for ann on that event. */
    @Test
    fun remindersForOneEventAreStored() {
        val eid = postEvent("Board meeting")
        // Answering yes is what puts the reminders entry on the event's tile.
        TimelineBackend.api("PUT", "networks/n-acme/events/$eid/rsvp?status=yes")
        val main = AppFlow.openMain()
        fun reminders() = AppFlow.tileView(main, eid).findViewById<android.view.View>(R.id.eventReminderTextView)
        AppFlow.idleUntil("the event's tile with its reminders") { reminders().isShown }
        reminders().performClick()
        fun shown() = main.supportFragmentManager.findFragmentByTag(EventReminderSettingsDialogFragment.TAG) as EventReminderSettingsDialogFragment?
        val text = reminderText(main, 30)
        // The choices appear only after the dialog is shown, so each poll lays them out again and
        // looks for the 30-minute one.
        AppFlow.idleUntil("the reminder choices") { shown()?.view?.let { view -> boxes(view, R.id.recyclerViewReminderSettings).any { it.text == text } } == true }
        val dialog = shown()!!
        boxes(dialog.requireView(), R.id.recyclerViewReminderSettings).first { it.text == text }.performClick()
        dialog.requireView().findViewById<android.view.View>(R.id.reminderSettingsSetButton).performClick()
        AppFlow.idleUntil("the reminders stored") {
            // Exactly one reminder, 30 minutes before, is stored on the event.
            TimelineBackend.message(eid)["endUserMetadata"].asJsonObject["reminders"].asJsonArray.map { it.asJsonObject["minutesBefore"].asInt } == listOf(30)
        }
        // Setting the reminders also dismisses the dialog.
        AppFlow.idleUntil("the dialog closed") { !dialog.isAdded }
    }

    /** A default reminder switched on in the settings is stored; switched off again it is gone. */
    @Test
    fun defaultRemindersAreStored() {
        AppFlow.openMain()
        val screen = AppFlow.show<DefaultEventReminderSettingsActivity>(DefaultEventReminderSettingsActivity.newIntent(AppFlow.app, "n-acme"))
        val text = reminderText(screen, 60)
        // Looked up afresh at each use rather than holding one row view across layouts.
        fun box() = boxes(screen.window.decorView, R.id.remindersRecyclerView).firstOrNull { it.text == text }
        // The default reminders of n-acme from the backend settings, as minutes before.
        fun stored() = TimelineBackend.api("GET", "networks/n-acme/settings/event_reminders")!!.asJsonObject["data"].asJsonArray
            .map { it.asJsonObject }.filter { it["isDefault"].asBoolean }.map { it["minutesBefore"].asInt }
        AppFlow.idleUntil("the default reminders") { box() != null }
        // The 60-minute default starts unchecked.
        assertFalse(box()!!.isChecked)
        box()!!.performClick()
        AppFlow.idleUntil("60 minutes stored: ${stored()}") { 60 in stored() }
        box()!!.performClick()
        // Clicking again must remove it from the stored defaults.
        AppFlow.idleUntil("60 minutes removed") { 60 !in stored() }
    }
}
