package com.vallelix.ui.fragments.settings

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.TimelineBackend
import com.urbanairship.UAirship
import org.junit.Assert.assertEquals
import com.vallelix.ui.activities.settings.notification.NotificationSettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.vallelix.ui.fragments.settings.notification.group.GroupNotificationSettingsActivity

@RunWith(AppTestRunner::class)
class PushSettingsJobsTest {
    /** Opens [path] from the notification overview, tapping each row as a user does. */
    private fun open(vararg path: String): Activity {
        var screen = AppFlow.show<NotificationSettingsActivity>(NotificationSettingsActivity.newIntent(AppFlow.app, "n-acme"))
        for (row in path) {
            AppFlow.tap(screen, row)
            screen = AppFlow.show<NotificationSettingsActivity>(AppFlow.nextStarted(screen))
        }
        return screen
    }

    /** The switch in the row of [title]. */
    private fun switchOf(screen: Activity, title: String): CompoundButton {
        AppFlow.waitForText(screen, title)
        var row: View = AppFlow.find<TextView>(screen.window.decorView) { it.text.toString() == title }!!
        while (AppFlow.find<CompoundButton>(row) == null) row = row.parent as View
        return AppFlow.find(row)!!
    }

    private fun idleUntilChecked(screen: Activity, title: String, checked: Boolean) =
        AppFlow.idleUntil("\"$title\" pushed: $checked; shown: ${AppFlow.texts(screen)}") { switchOf(screen, title).isChecked == checked }

    @Test
    fun pushSettingIsKeptOnTheDevice() {
        AppFlow.openMain()
        // The device registered at sign-in gets every notification.
        idleUntilChecked(open("Push notifications", "Network updates"), "Group invitations", true)
        for (wanted in listOf(false, true)) {
            push(open("Push notifications", "Network updates"), "Group invitations", "ALERT_GROUP_INVITATION", wanted)
            idleUntilChecked(open("Push notifications", "Network updates"), "Group invitations", wanted)
        }
    }

    /** Two changes on one page: the second starts from the device the first sent, so the backend keeps both. */
    @Test
    fun twoPushChangesOnOnePageAreBothKept() {
        AppFlow.openMain()
        val screen = open("Push notifications", "Network updates")
        for (wanted in listOf(false, true)) {
            for ((row, type) in listOf("Group invitations" to "ALERT_GROUP_INVITATION", "News" to "NEWS")) push(screen, row, type, wanted)
            assertEquals(wanted, pushed("ALERT_GROUP_INVITATION"))
        }
    }

    /**
     * Once the row of [title] shows what the backend holds for [type] (the page has loaded it), switches it to [wanted]
     * if it differs, and waits until the backend has it.
     */
    private fun push(screen: Activity, title: String, type: String, wanted: Boolean) {
        val held = pushed(type)
        idleUntilChecked(screen, title, held)
        if (held != wanted) switchOf(screen, title).performClick()
        AppFlow.idleUntil("$title pushed: $wanted") { pushed(type) == wanted }
    }

    private fun pushed(type: String) = TimelineBackend.api("GET", "devices/${UAirship.shared().pushManager.channelId}")!!
        .asJsonObject["notificationTypes"].asJsonObject[type].asBoolean

    /** The chosen level shows on the page at once, and is kept. */
    @Test
    fun pushPrivacyLevelIsKept() {
        AppFlow.openMain()
        val screen = open("Push notifications")
        for ((index, level) in listOf(2 to "Low", 1 to "Medium")) {
            AppFlow.tap(screen, "Privacy")
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, 0)
            AppFlow.waitForText(screen, level)
        }
        AppFlow.waitForText(open("Push notifications"), "Medium")
    }

    private fun myGroups() = AppFlow.show<GroupNotificationSettingsActivity>(GroupNotificationSettingsActivity.ofMyBasicGroups(AppFlow.app, "n-acme"))

    /** The row of [group] on [screen], once it is listed. */
    private fun groupRow(screen: Activity, group: String): View {
        AppFlow.waitForText(screen, group)
        var row: View = AppFlow.find<TextView>(screen.window.decorView) { it.text.toString() == group }!!
        while (row.findViewById<View>(nl.vallelix.socrates.R.id.groupNotificationViewSwitcher) == null) row = row.parent as View
        return row
    }

    private fun notified(row: View) = shadowOf(row.findViewById<android.widget.ImageView>(nl.vallelix.socrates.R.id.groupNotificationIndicator).drawable)
        .createdFromResId == nl.vallelix.socrates.R.drawable.ic_checkmark

    /** Whether [group]'s row shows [wanted] with no request of its own in progress (the switcher back on its indicator). */
    private fun shows(screen: Activity, group: String, wanted: Boolean) = groupRow(screen, group).let {
        notified(it) == wanted && it.findViewById<android.widget.ViewSwitcher>(nl.vallelix.socrates.R.id.groupNotificationViewSwitcher).displayedChild == 0
    }

    @Test
    fun groupPushSettingIsKept() {
        AppFlow.openMain()
        myGroups().let { screen -> AppFlow.idleUntil("the page's title") { screen.supportActionBar?.title == "Groups" } }
        for (wanted in listOf(false, true)) {
            val screen = myGroups()
            val progress = screen.findViewById<View>(nl.vallelix.vallelix.R.id.horizontalProgressBarLayout)
            groupRow(screen, "Design team")
            AppFlow.idleUntil("the groups loaded") { progress.visibility != View.VISIBLE }
            groupRow(screen, "Design team").let { if (notified(it) != wanted) it.findViewById<View>(nl.vallelix.socrates.R.id.groupNotificationViewSwitcher).performClick() }
            AppFlow.idleUntil("Design team shown notified: $wanted") { shows(screen, "Design team", wanted) }
            val again = myGroups()
            AppFlow.idleUntil("Design team notified: $wanted") { notified(groupRow(again, "Design team")) == wanted }
        }
    }
}
