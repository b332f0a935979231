package com.vallelix.ui.activities.more

import android.view.MenuItem
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.PlatformFlow
import com.vallelix.testing.TestApp
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.WebAppActivity
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R as AppR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MoreMenuJobsTest {
    /**
     * Selecting the More item is what brings up the NavigationView that menuItems reads, so
     * callers must go through this helper before inspecting menu entries.
     */
    private fun moreMenu(network: String = "Acme Corporation"): MainActivity {
        val main = AppFlow.openMain(network)
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigation).selectedItemId = R.id.moreMenuScreen
        return main
    }

    /**
     * Returns every item of the first NavigationView under the decor view, in menu order,
     * including hidden ones, which is why callers also check isVisible. The !! fails the test at
     * once if no navigation view has been attached yet.
     */
    private fun menuItems(main: MainActivity): List<MenuItem> =
        AppFlow.find<NavigationView>(main.window.decorView)!!.menu.let { menu -> (0 until menu.size()).map(menu::getItem) }

    /**
     * Builds the intent the way a menu entry would: "navigation_uri" carries the target. Only
     * appEntryOpensTheInternalWebApp sets "navigation_is_router", and it then expects the screen
     * to start another activity rather than show content.
     */
    private fun open(uri: String, router: Boolean = false) = AppFlow.show<MoreMenuNavigationActivity>(
        MoreMenuNavigationActivity.getIntent(AppFlow.app).putExtra("navigation_uri", uri).putExtra("navigation_is_router", router))

    /** Opens the intranet link; returns its screen once the page has loaded in the web view. */
    private fun openIntranetLink(): MoreMenuNavigationActivity {
        val screen = open("navigate://vallelix.com/links/?redirect=https%3A%2F%2Fintranet.acme.example%2Fnews&title=Intranet")
        val web = AppFlow.find<android.webkit.WebView>(screen.window.decorView)!!
        // Loading happens asynchronously, so the shadow web view's last loaded URL is polled
        // rather than asserted once; this wait is the whole check of internalLinkOpensInAWebView.
        AppFlow.idleUntil("the link loaded") { org.robolectric.Shadows.shadowOf(web).lastLoadedUrl == "https://intranet.acme.example/news" }
        return screen
    }

    @Test
    fun moreMenuShowsTheMenuTheNetworkAdminSet() {
        // SEED_MENU contains exactly one "]", the one closing the array, so the replace appends
        // Canteen as an eighth entry after Intranet.
        TestApp.backend.setMenu("n-acme", SEED_MENU.replace("]", ",$CANTEEN]"))
        try {
            val main = moreMenu()
            AppFlow.waitForText(main, "Ann de Vries")
            // Canteen only appears if the app used the backend's menu rather than the built-in
            // one.
            AppFlow.idleUntil("the admin's menu") { menuItems(main).any { it.title == "Canteen" && it.isVisible } }
        } finally {
            // Puts the seeded menu back even when the wait times out, so later tests still see the
            // seven seeded entries.
            TestApp.backend.setMenu("n-acme", SEED_MENU)
        }
    }

    @Test
    fun aNetworkWithoutCustomMenuShowsTheBuiltInMenu() {
        val main = moreMenu("Hiking Club")
        // People is the marker that the built-in menu has loaded; Expenses and Intranet exist only
        // in the "n-acme" admin menu, so they must be absent for "Hiking Club".
        AppFlow.idleUntil("the built-in menu") { menuItems(main).any { it.title == "People" } }
        assertFalse(menuItems(main).any { it.title == "Expenses" || it.title == "Intranet" })
    }

    /** The people list asks its host for a back button (not a search action); the button returns to the menu. */
    @Test
    fun menuDeepLinkOpensThePeopleScreen() {
        val people = AppFlow.openFromMore(AppFlow.openMain(), "People")
        // The URI must match the People entry of SEED_MENU exactly.
        assertEquals("navigate://vallelix.com/people", people.intent.getStringExtra("navigation_uri"))
        AppFlow.waitForText(people, "Carla Smit")
        val toolbar = people.findViewById<Toolbar>(AppR.id.main_toolbar)
        // The check is for false rather than null: the search item must exist in the inflated
        // toolbar menu but be hidden.
        AppFlow.idleUntil("the list's own toolbar") { toolbar.menu.findItem(R.id.action_search)?.isVisible == false }
        // The up button is found by comparing its drawable with the toolbar's navigation icon
        // instead of by an id. Clicking it must finish the people screen.
        AppFlow.find<ImageButton>(toolbar) { it.drawable == toolbar.navigationIcon }!!.performClick()
        assertTrue(people.isFinishing)
    }

    /** The built-in Files entry shows for a network whose permissions include browse_files, and only then. */
    @Test
    fun filesEntryFollowsTheNetworksPermissions() =
        PlatformFlow.withRecord("networks", "n-acme", { it.getAsJsonObject("features").addProperty("custom_menu", false) }) {
            // With features.custom_menu off, the built-in menu is used, and Files shows while the
            // permissions are untouched.
            val main = moreMenu()
            AppFlow.idleUntil("the Files entry") { menuItems(main).any { it.title == "Files" && it.isVisible } }
            // addProperty overwrites the existing "admin" permission entry with
            // "access_network_users", and under that setting the test expects Files to be hidden.
            PlatformFlow.withRecord("networks", "n-acme", { it.getAsJsonObject("\$permissions").addProperty("admin", "access_network_users") }) {
                val again = moreMenu()
                // Waiting for the user's name and then People ensures the menu has rebuilt before
                // the absence of Files is asserted.
                AppFlow.waitForText(again, "Ann de Vries")
                AppFlow.idleUntil("the built-in menu") { menuItems(again).any { it.title == "People" } }
                assertFalse(menuItems(again).any { it.title == "Files" && it.isVisible })
            }
        }

    @Test
    fun appEntryOpensTheInternalWebApp() {
        AppFlow.openMain()
        // Router mode makes the screen start another activity; nextStarted returns that intent.
        val router = open("navigate://vallelix.com/apps/app-expenses", router = true)
        val next = AppFlow.nextStarted(router)
        assertEquals(WebAppActivity::class.java.name, next.component!!.className)
        // Every extra's value is searched for the app EID, so the check does not depend on the
        // extra's key.
        assertTrue(next.extras!!.keySet().any { next.extras!!.get(it) == "app-expenses" })
    }

    @Test
    fun internalLinkOpensInAWebView() {
        AppFlow.openMain()
        openIntranetLink()
    }

    /** On a link's first page, with no page to go back to, one back press leaves the link. */
    @Test
    fun backLeavesALinkOnItsFirstPage() {
        AppFlow.openMain()
        val screen = openIntranetLink()
        // On the first page the web view has no history, so this single back press has to finish
        // the screen.
        screen.onBackPressed()
        AppFlow.idleUntil("the link left") { screen.isFinishing }
    }

    companion object {
        /**
         * A link entry that is absent from SEED_MENU, so it is only visible when the modified menu
         * is served.
         */
        private const val CANTEEN = """{"type": "link", "context": {"uri": "https://canteen.acme.example", "title": "Canteen", "icon": {"name": "link"}, "newTab": true}}"""
        private const val SEED_MENU = """[
      {"type": "feature", "context": {"uri": "navigate://vallelix.com/people", "title": "People", "icon": {"name": "people"}}},
      {"type": "feature", "context": {"uri": "navigate://vallelix.com/groups", "title": "Groups", "icon": {"name": "groups"}}},
      {"type": "feature", "context": {"uri": "navigate://vallelix.com/organization", "title": "Organization", "icon": {"name": "building"}}},
      {"type": "feature", "context": {"uri": "navigate://vallelix.com/events", "title": "Events", "icon": {"name": "events"}}},
      {"type": "feature", "context": {"uri": "navigate://vallelix.com/files", "title": "Files", "icon": {"name": "files"}}},
      {"type": "app", "context": {"EID": "app-expenses", "uri": "navigate://vallelix.com/apps/app-expenses", "title": "Expenses", "icon": {"unicode": "f155"}}},
      {"type": "link", "context": {"uri": "https://intranet.acme.example", "title": "Intranet", "icon": {"name": "link"}, "newTab": true}}
    ]"""
    }
}
