/*
 * Checks the tasks tab against the backend: completing and reopening a task, reopening a task
 * someone else completed, two quick toggles in a row, and whether the tab appears at all per
 * network. tasksTab() builds a fresh main screen on the tasks destination and waits until its list
 * has finished loading, checkBox() climbs from a task's title to its row's check box, and
 * completed() reads the task's flag from the backend. Each assertion polls with idleUntil, and
 * every state is read back on a new screen. Tests that change seeded tasks run inside
 * PlatformFlow.withRecord.
 */
package com.vallelix.ui.fragments.tasks

import android.view.View
import android.widget.CheckBox
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.PlatformFlow
import com.vallelix.testing.TimelineBackend
import com.vallelix.ui.activities.MainActivity
import nl.vallelix.socrates.R
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class TasksJobsTest {
    private fun tasksTab(task: String = TASK): MainActivity {
        val main = AppFlow.show<MainActivity>(MainActivity.getStartIntent(AppFlow.app))
        // Setting selectedItemId switches destination as a tap on the tab would.
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigation).selectedItemId = R.id.tasksScreen
        AppFlow.waitForText(main, task)
        // The tasks fragment is found by the destination id turned into a string; the double bang
        // fails the test if it is absent.
        val refresh = main.supportFragmentManager.findFragmentByTag(R.id.tasksScreen.toString())!!.requireView()
            .findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.pullToRefreshLayout)
        // Waits for pull-to-refresh to stop, so the rows read next come from a finished load.
        AppFlow.idleUntil("the tasks loaded") { !refresh.isRefreshing }
        return main
    }

    /**
     * Reads the "completed" flag of the backend's copy of the message.
     */
    private fun completed(eid: String) = TimelineBackend.message(eid)["completed"].asBoolean

    /** The check box in the row that shows [task]. */
    private fun checkBox(main: MainActivity, task: String = TASK): CheckBox {
        var row: View = AppFlow.find<android.widget.TextView>(main.window.decorView) { it.text.toString() == task }!!
        // Climbs from the title's TextView through its parents until one contains a check box,
        // which is the task's row.
        while (AppFlow.find<CheckBox>(row) == null) row = row.parent as View
        return AppFlow.find(row)!!
    }

    @Test
    fun taskIsMarkedCompleteAndOngoingAgain() {
        AppFlow.openMain()
        val main = tasksTab()
        // The task starts ongoing, so one click completes it.
        checkBox(main).performClick()
        AppFlow.idleUntil("the task completed on the backend") { completed(TASK_EID) }
        // a fresh screen reads the task back from the backend
        val again = tasksTab()
        AppFlow.idleUntil("the task shown completed") { checkBox(again).isChecked }
        // Clicking the now checked box sets the task ongoing again.
        checkBox(again).performClick()
        AppFlow.idleUntil("the task ongoing on the backend") { !completed(TASK_EID) }
        val third = tasksTab()
        AppFlow.idleUntil("the task shown ongoing") { !checkBox(third).isChecked }
    }

    /** Ann reopens the shared task Bob completed: it stays open, without Bob as its completer, when read back. */
    @Test
    fun reopenedSharedTaskStaysOpen() = PlatformFlow.withRecord("messages", "m-task-booth", {}) {
        AppFlow.openMain()
        val main = tasksTab(SHARED)
        // The shared task is seeded as completed by another user, and its row names the completer.
        AppFlow.waitForText(main, "Completed by Bob Jansen")
        checkBox(main, SHARED).performClick()
        AppFlow.idleUntil("the task open on the backend") { !completed("m-task-booth") }
        val again = tasksTab(SHARED)
        AppFlow.idleUntil("the shared task shown open") { !checkBox(again, SHARED).isChecked }
        // No text on the read-back screen may still name the completer.
        assertFalse(AppFlow.texts(again).any { "Bob Jansen" in it })
    }

    /** Two tasks ticked one right after the other are both saved: the second does not cancel the first. */
    @Test
    fun twoTasksTickedInARowAreBothSaved() = PlatformFlow.withRecord("messages", TASK_EID, {}) {
        PlatformFlow.withRecord("messages", "m-task-booth", {}) {
            AppFlow.openMain()
            val main = tasksTab(SHARED)
            AppFlow.waitForText(main, TASK)
            // The two clicks follow with no wait between them, so both requests are in flight
            // together.
            checkBox(main).performClick()
            checkBox(main, SHARED).performClick()
            // One task must end completed and the shared one open; a lost request leaves one of
            // them unchanged.
            AppFlow.idleUntil("both tasks saved") { completed(TASK_EID) && !completed("m-task-booth") }
        }
    }

    /** Tasks is a destination on Acme, whose task toggle is on, and not on Hiking Club, which has none. */
    @Test
    fun tasksTabFollowsTheNetworksToggle() {
        fun tasksItem(main: MainActivity) = main.findViewById<BottomNavigationView>(R.id.mainBottomNavigation).menu.findItem(R.id.tasksScreen)
        // Opens the network without the task toggle first, then the default network, each on its
        // own main screen.
        val club = AppFlow.openMain("Hiking Club")
        AppFlow.idleUntil("no Tasks on Hiking Club") { !tasksItem(club).isVisible }
        val acme = AppFlow.openMain()
        AppFlow.idleUntil("Tasks on Acme") { tasksItem(acme).isVisible }
    }

    companion object {
        private const val SHARED = "Staff the trade fair booth"
        private const val TASK = "Send the monthly sales report"
        /**
         * Backend id of the task titled TASK, used to read its completed flag.
         */
        private const val TASK_EID = "m-task-report"
    }
}
