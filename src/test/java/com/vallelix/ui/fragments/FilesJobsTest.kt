/*
 * Tests for the files and featured screens, driven through AppFlow against seeded data. Each test
 * opens a screen, waits for known names, then taps or searches. It follows any started activity
 * through nextStarted.
 */
package com.vallelix.ui.fragments

import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import com.vallelix.ui.activities.more.navigation.Navigation
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import com.vallelix.ui.activities.users.SearchActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class FilesJobsTest {
    /** More ▸ Files names no folder: the network's root folder is listed. */
    @Test
    fun filesShowTheRootFolderAndOpenASubfolder() {
        val screen = AppFlow.openFromMore(AppFlow.openMain(), "Files")
        AppFlow.waitForText(screen, "Holidays 2025.txt")
        AppFlow.waitForText(screen, "new-logo.svg")
        AppFlow.tap(screen, "Handbook")
        // Tapping a subfolder starts a separate FilesActivity instead of replacing the list in
        // place.
        val folder = AppFlow.show<com.vallelix.ui.activities.users.FilesActivity>(AppFlow.nextStarted(screen))
        AppFlow.waitForText(folder, "Travel policy.pdf")
    }

    /** The files screen's search action opens the files search, which looks in subfolders too. */
    @Test
    fun searchingFilesFindsThemInSubfolders() {
        val files = AppFlow.openFromMore(AppFlow.openMain(), "Files")
        AppFlow.waitForText(files, "Handbook")
        // The toolbar id comes from the other R class, while the search action id comes from
        // socrates R.
        val toolbar = files.findViewById<Toolbar>(nl.vallelix.vallelix.R.id.main_toolbar)
        AppFlow.idleUntil("the search action") { toolbar.menu.findItem(nl.vallelix.socrates.R.id.action_search)?.isVisible == true }
        // This triggers the search action as a toolbar click would, which starts SearchActivity.
        toolbar.menu.performIdentifierAction(nl.vallelix.socrates.R.id.action_search, 0)
        val screen = AppFlow.show<SearchActivity>(AppFlow.nextStarted(files))
        AppFlow.search(screen, "policy")
        // The search waits for typing to pause, so the clock is advanced before the results are
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the list waits for typing to pause
        AppFlow.idleUntil("only the policy found") {
            AppFlow.texts(screen).let { "Travel policy.pdf" in it && "Holidays 2025.txt" !in it }
        }
    }

    @Test
    fun featuredShowsLinksAndOpensThem() {
        AppFlow.openMain()
        // Featured content is opened through its Navigation value, not through a URI extra.
        val screen = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.Featured))
        AppFlow.waitForText(screen, "Holidays 2025")
        AppFlow.tap(screen, "Company handbook")
        // Tapping a link must start a view intent whose data is the link's URL.
        assertEquals("https://intranet.acme.example/handbook", AppFlow.nextStarted(screen).dataString)
    }
}
