/*
 * Drives the settings screens end to end: each test opens the main screen, then a settings or
 * notification screen, changes one control and polls the test backend with idleUntil until the
 * change is stored. Most tests then build a fresh screen of the same kind to check that the value
 * is read back rather than remembered. The helpers settings(), notificationSection() and
 * emailNetworkUpdates() build screens from intents and taps, switchOf() climbs from a row's title
 * to its switch, and userSettings() reads the stored settings JSON. Tests that change data either
 * restore it in a finally block or run inside PlatformFlow.withRecord.
 */
package com.vallelix.ui.fragments.settings

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import android.widget.CompoundButton
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.PlatformFlow
import com.vallelix.testing.TimelineBackend
import com.vallelix.ui.activities.featureannouncements.FeatureAnnouncementsActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import com.vallelix.ui.activities.more.navigation.Navigation
import com.vallelix.ui.activities.settings.notification.NotificationSettingsActivity
import com.vallelix.ui.activities.settings.privacy.PrivacySettingsActivity
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SettingsJobsTest {
    /**
     * Builds the More menu's host activity straight on its Settings destination, without going
     * through the main screen's More tab.
     */
    private fun settings() = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.Settings))

    /** Opens a section of the notification settings, as a user taps it on the overview. */
    private fun notificationSection(section: String): NotificationSettingsActivity {
        // A new overview is built on every call, so each section opens from a clean overview and
        // not from a page left by an earlier step.
        val overview = AppFlow.show<NotificationSettingsActivity>(NotificationSettingsActivity.newIntent(AppFlow.app, "n-acme"))
        AppFlow.tap(overview, section)
        // nextStarted returns the intent the tap launched, and show builds it, so the section is a
        // separate activity instance.
        return AppFlow.show(AppFlow.nextStarted(overview))
    }

    @Test
    fun settingsHomeOpensPrivacySettings() {
        AppFlow.openMain()
        val screen = settings()
        // Waits for a row that is drawn with the list, so the Privacy row exists before it is
        // tapped.
        AppFlow.waitForText(screen, "Notifications")
        AppFlow.tap(screen, "Privacy")
        // Only the launched intent's target class is checked; the privacy screen itself is never
        // built here.
        assertEquals(PrivacySettingsActivity::class.java.name, AppFlow.nextStarted(screen).component!!.className)
    }

    @Test
    fun legalScreenListsTheNetworksDocuments() {
        AppFlow.openMain()
        val screen = settings()
        AppFlow.tap(screen, "Legal")
        AppFlow.waitForText(screen, "Legal notice")
    }

    @Test
    fun aboutShowsTheVersion() {
        AppFlow.openMain()
        val screen = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.About))
        AppFlow.waitForText(screen, "8.8.12")
    }

    @Test
    fun shareEmailChoiceIsKept() {
        AppFlow.openMain()
        try {
            // setShareEmail returns what a second screen shows, so the assertion checks the
            // read-back value, not the first screen's switch.
            assertEquals(false, setShareEmail(false))
        } finally {
            // Restores sharing even if the assertion fails; when the switch already matches, no
            // click is made and only the waits run.
            setShareEmail(true)
        }
    }

    /**
     * Returns the user's settings object; tests read its "privacy" and "notifications" members.
     */
    private fun userSettings() = TimelineBackend.api("GET", "networks/n-acme/users/u-ann/settings")!!.asJsonObject

    /** Sets the switch on the privacy screen and returns what a new privacy screen shows. */
    private fun setShareEmail(share: Boolean): Boolean {
        val screen = AppFlow.show<PrivacySettingsActivity>(PrivacySettingsActivity.getStartIntent(AppFlow.app, "n-acme"))
        val switch = screen.findViewById<CompoundButton>(R.id.shareEmailSwitch)
        // The switch becomes enabled once the loaded settings are shown, so the isChecked compared
        // next reflects the stored value.
        AppFlow.idleUntil("the privacy settings loaded") { switch.isEnabled }
        // Clicks only on a mismatch, because a click always flips the switch.
        if (switch.isChecked != share) switch.performClick()
        // Sharing is stored as PRIMARY_EMAIL equal to "NETWORK"; share=false is met by any other
        // value.
        AppFlow.idleUntil("the choice saved") { (userSettings()["privacy"].asJsonObject["PRIMARY_EMAIL"].asString == "NETWORK") == share }
        val again = AppFlow.show<PrivacySettingsActivity>(PrivacySettingsActivity.getStartIntent(AppFlow.app, "n-acme"))
        val shown = again.findViewById<CompoundButton>(R.id.shareEmailSwitch)
        // Waits for both enabled and the expected state, so a screen that is still loading cannot
        // pass with its default.
        AppFlow.idleUntil("the privacy settings loaded again") { shown.isEnabled && shown.isChecked == share }
        return shown.isChecked
    }

    @Test
    fun doNotDisturbIsSwitchedOnAndOff() {
        AppFlow.openMain()
        // Runs on, then off, so the test ends with do not disturb switched off.
        for (enabled in listOf(true, false)) {
            val screen = notificationSection("Do not disturb")
            val box = screen.findViewById<CheckBox>(R.id.dndSettingsDndCheckbox)
            // The start time text fills in only once the settings have loaded, so the check box is
            // compared after that.
            AppFlow.idleUntil("the dnd settings loaded") { screen.findViewById<android.widget.TextView>(R.id.dndSettingsStartTimeTextView).text.isNotEmpty() }
            if (box.isChecked != enabled) box.performClick()
            AppFlow.idleUntil("dnd saved ${if (enabled) "on" else "off"}") {
                TimelineBackend.api("GET", "networks/n-acme/users/u-ann/dnd")!!.asJsonObject["dndEnabled"].asBoolean == enabled
            }
            // A fresh section reads the flag back from the backend.
            val again = notificationSection("Do not disturb")
            AppFlow.idleUntil("dnd shown ${if (enabled) "on" else "off"}") { again.findViewById<CheckBox>(R.id.dndSettingsDndCheckbox).isChecked == enabled }
        }
    }

    /** The switch in the row of [title] on a notification settings page. */
    private fun switchOf(screen: android.app.Activity, title: String): CompoundButton {
        AppFlow.waitForText(screen, title)
        // Fails with a null assertion if no TextView has exactly this text.
        var row: android.view.View = AppFlow.find<android.widget.TextView>(screen.window.decorView) { it.text.toString() == title }!!
        // Climbs through the parents until one contains a switch; this ends at the row holding
        // both title and switch.
        while (AppFlow.find<CompoundButton>(row) == null) row = row.parent as android.view.View
        return AppFlow.find(row)!!
    }

    /** The e-mail page of network updates, as reached from the notification settings, once it shows ann's settings (News e-mailed, as seeded). */
    private fun emailNetworkUpdates(): NotificationSettingsActivity {
        // The e-mail page is two taps deep: the overview's Email section, then its Network updates
        // page.
        val email = notificationSection("Email")
        AppFlow.tap(email, "Network updates")
        // News is seeded as e-mailed, so its switch turning on shows the page has loaded the
        // user's settings before any switch is read or clicked.
        return AppFlow.show<NotificationSettingsActivity>(AppFlow.nextStarted(email)).also { page ->
            AppFlow.idleUntil("News shown e-mailed: ${AppFlow.texts(page)}") { switchOf(page, "News").isChecked }
        }
    }

    @Test
    fun emailNotificationChoiceIsKept() {
        AppFlow.openMain()
        for (wanted in listOf(true, false)) {
            // Runs true then false, so the seeded state is left unchanged at the end.
            switchOf(emailNetworkUpdates(), "Group invitations").let { if (it.isChecked != wanted) it.performClick() }
            AppFlow.idleUntil("group invitations e-mail saved: $wanted") {
                // A type missing from "notifications" yields null, which equals neither true nor
                // false, so the wait keeps polling until the type is listed.
                userSettings()["notifications"].asJsonObject["ALERT_GROUP_INVITATION"]?.asJsonArray?.any { it.asString == "EMAIL" } == wanted
            }
            val again = emailNetworkUpdates()
            AppFlow.idleUntil("group invitations e-mailed: $wanted") { switchOf(again, "Group invitations").isChecked == wanted }
        }
    }

    @Test
    fun newFeaturesOpenTheAnnouncementSlides() {
        AppFlow.openMain()
        val screen = AppFlow.show<com.vallelix.ui.activities.featureannouncements.newfeatures.NewFeaturesActivity>(
            com.vallelix.ui.activities.featureannouncements.newfeatures.NewFeaturesActivity.newIntent(AppFlow.app, "n-acme"))
        AppFlow.tap(screen, "Search everything")
        val slides = AppFlow.show<com.vallelix.ui.activities.featureannouncements.FeatureAnnouncementsActivity>(AppFlow.nextStarted(screen))
        AppFlow.waitForText(slides, "Find people, groups, news and files from one search box.")
    }

    /**
     * "What's new" on the main screen opens the newest unread announcement's slides and marks it read. Closed, the slides
     * hand their result to the main screen before they are destroyed, as on Android; the next announcement stays unread
     * and is offered next.
     */
    @Test
    fun whatsNewOpensTheNewestAnnouncementAndMarksItRead() = PlatformFlow.withRecord("announcements", "fa-search", {}) {
        PlatformFlow.withRecord("announcements", "fa-tasks", {}) {
            val main = AppFlow.openMain()
            val toolbar = main.findViewById<Toolbar>(AppR.id.main_toolbar)
            // The announcement list is turned into one string, so the checks below only test
            // whether an eid appears anywhere in it.
            fun unread() = TimelineBackend.api("GET", "networks/n-acme/announcements").toString()
            fun openWhatsNew(): ActivityController<FeatureAnnouncementsActivity> {
                // The toolbar item is hidden until the app offers an announcement, so the action
                // is invoked only once it is visible.
                AppFlow.idleUntil("What's new shown") { toolbar.menu.findItem(R.id.action_feature_announcement)?.isVisible == true }
                toolbar.menu.performIdentifierAction(R.id.action_feature_announcement, 0)
                // setup() takes the slides to resumed and returns the controller, which is kept to
                // read its result and to end its lifecycle later.
                return Robolectric.buildActivity(FeatureAnnouncementsActivity::class.java, AppFlow.nextStarted(main)).setup()
            }
            val slides = openWhatsNew()
            // The tasks announcement is shown first, as the newest unread one.
            AppFlow.waitForText(slides.get(), "See and complete the tasks assigned to you.")
            AppFlow.idleUntil("fa-tasks read") { "fa-tasks" !in unread() }
            slides.get().findViewById<View>(AppR.id.announcementCloseImageView).performClick()
            // Robolectric does not deliver activity results by itself; the slides' result code and
            // intent are passed to the main screen by hand.
            shadowOf(main).receiveResult(slides.intent, shadowOf(slides.get()).resultCode, shadowOf(slides.get()).resultIntent)
            val moment = System.currentTimeMillis() + 2000
            // Waits a fixed two seconds of wall time so that a reload triggered by the result can
            // run before the unread list is checked.
            AppFlow.idleUntil("a moment for the main screen's reload") { System.currentTimeMillis() > moment }
            assertTrue("fa-search" in unread())
            slides.pause().stop().destroy()
            AppFlow.idleUntil("the next announcement offered") {
                // The repository's first emission holds the offered announcements; only the search
                // announcement may remain, so the read one must have dropped out.
                main.featureAnnouncementRepository.observeMostRecentAnnouncement().blockingFirst().toNullable()?.map { it.eid } == listOf("fa-search")
            }
            AppFlow.waitForText(openWhatsNew().get(), "Find people, groups, news and files from one search box.")
            // Opening the second announcement marks it read as well.
            AppFlow.idleUntil("fa-search read") { "fa-search" !in unread() }
        }
    }

    /** An undecided user is asked on the main screen; meanwhile Settings ▸ Privacy offers an unchecked, usable switch. */
    @Test
    fun usageDataConsentIsAskedAndGiven() = PlatformFlow.withRecord("users", "u-ann", {}) {
        AppFlow.openMain()
        // The as? cast gives null while the latest dialog is another kind, and == true then counts
        // that as not yet shown.
        AppFlow.idleUntil("the consent prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { "Help us improve" in AppFlow.texts(it.window!!.decorView) } == true }
        // The prompt is kept open while the privacy screen is checked, so the switch is seen in
        // the undecided state.
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        val screen = settings()
        AppFlow.tap(screen, "Privacy")
        val privacy = AppFlow.show<PrivacySettingsActivity>(AppFlow.nextStarted(screen))
        val switch = privacy.findViewById<CompoundButton>(R.id.shareUsageDataSwitch)
        // An undecided user gets a shown, enabled and unchecked switch.
        AppFlow.idleUntil("the usage data switch usable") { switch.isShown && switch.isEnabled && !switch.isChecked }
        // Accepting the prompt is what stores consent; the switch is not touched.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.idleUntil("consent stored") {
            TimelineBackend.api("GET", "networks/n-acme/users/u-ann")!!.asJsonObject["trackingBehaviour"].asString == "accepted"
        }
    }
}
