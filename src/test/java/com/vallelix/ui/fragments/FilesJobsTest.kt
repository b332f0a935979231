package com.vallelix.ui.fragments

import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.MoreScreens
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
        AppFlow.signIn()
        val screen = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.Files("f-root")))
        MoreScreens.waitForText(screen, "Holidays 2025.txt")
        MoreScreens.tap(screen, "Handbook")
        val folder = AppFlow.show<com.vallelix.ui.activities.users.FilesActivity>(AppFlow.nextStarted(screen))
        MoreScreens.waitForText(folder, "Travel policy.pdf")
    }

    @Test
    fun searchingFilesFindsThemInSubfolders() {
        AppFlow.signIn()
        val screen = AppFlow.show<SearchActivity>(SearchActivity.getFilesSearchIntent(AppFlow.app, "n-acme", "f-root"))
        MoreScreens.search(screen, "policy")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the list waits for typing to pause
        AppFlow.idleUntil("only the policy found") {
            MoreScreens.texts(screen).let { "Travel policy.pdf" in it && "Holidays 2025.txt" !in it }
        }
    }

    @Test
    fun featuredShowsLinksAndOpensThem() {
        AppFlow.signIn()
        val screen = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.Featured))
        MoreScreens.waitForText(screen, "Holidays 2025")
        MoreScreens.tap(screen, "Company handbook")
        assertEquals("https://intranet.acme.example/handbook", AppFlow.nextStarted(screen).dataString)
    }
}
