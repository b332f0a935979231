package com.vallelix.ui.fragments

import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import com.vallelix.ui.activities.more.navigation.Navigation
import android.os.Looper
import com.vallelix.ui.activities.users.SearchActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class FilesJobsTest {
    @Test
    fun filesShowTheRootFolderAndOpenASubfolder() {
        AppFlow.openMain()
        val screen = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.Files("f-root")))
        AppFlow.waitForText(screen, "Holidays 2025.txt")
        AppFlow.tap(screen, "Handbook")
        val folder = AppFlow.show<com.vallelix.ui.activities.users.FilesActivity>(AppFlow.nextStarted(screen))
        AppFlow.waitForText(folder, "Travel policy.pdf")
    }

    @Test
    fun searchingFilesFindsThemInSubfolders() {
        AppFlow.openMain()
        val screen = AppFlow.show<SearchActivity>(SearchActivity.getFilesSearchIntent(AppFlow.app, "n-acme", "f-root"))
        AppFlow.search(screen, "policy")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the list waits for typing to pause
        AppFlow.idleUntil("only the policy found") {
            AppFlow.texts(screen).let { "Travel policy.pdf" in it && "Holidays 2025.txt" !in it }
        }
    }

    @Test
    fun featuredShowsLinksAndOpensThem() {
        AppFlow.openMain()
        val screen = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.Featured))
        AppFlow.waitForText(screen, "Holidays 2025")
        AppFlow.tap(screen, "Company handbook")
        assertEquals("https://intranet.acme.example/handbook", AppFlow.nextStarted(screen).dataString)
    }
}
