package com.vallelix.ui.activities.more

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.TestApp
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.WebAppActivity
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MoreMenuJobsTest {
    private fun moreMenu(network: String = "Acme Corporation"): MainActivity {
        val main = AppFlow.openMain(network)
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigation).selectedItemId = R.id.moreMenuScreen
        return main
    }

    private fun menuItems(main: MainActivity): List<MenuItem> =
        AppFlow.find<NavigationView>(main.window.decorView)!!.menu.let { menu -> (0 until menu.size()).map(menu::getItem) }

    private fun open(uri: String, router: Boolean = false) = AppFlow.show<MoreMenuNavigationActivity>(
        MoreMenuNavigationActivity.getIntent(AppFlow.app).putExtra("navigation_uri", uri).putExtra("navigation_is_router", router))

    @Test
    fun moreMenuShowsTheMenuTheNetworkAdminSet() {
        TestApp.backend.setMenu("n-acme", SEED_MENU.replace("]", ",$CANTEEN]"))
        try {
            val main = moreMenu()
            AppFlow.waitForText(main, "Ann de Vries")
            AppFlow.idleUntil("the admin's menu") { menuItems(main).any { it.title == "Canteen" && it.isVisible } }
        } finally {
            TestApp.backend.setMenu("n-acme", SEED_MENU)
        }
    }

    @Test
    fun aNetworkWithoutCustomMenuShowsTheBuiltInMenu() {
        val main = moreMenu("Hiking Club")
        AppFlow.idleUntil("the built-in menu") { menuItems(main).any { it.title == "People" } }
        assertFalse(menuItems(main).any { it.title == "Expenses" || it.title == "Intranet" })
    }

    @Test
    fun menuDeepLinkOpensThePeopleScreen() {
        val main = moreMenu()
        AppFlow.idleUntil("the People entry") { menuItems(main).any { it.title == "People" } }
        val item = menuItems(main).first { it.title == "People" }
        assertEquals("navigate://vallelix.com/people", item.intent.getStringExtra("navigation_uri"))
        val people = AppFlow.show<MoreMenuNavigationActivity>(item.intent)
        AppFlow.waitForText(people, "Carla Smit")
    }

    @Test
    fun appEntryOpensTheInternalWebApp() {
        AppFlow.openMain()
        val router = open("navigate://vallelix.com/apps/app-expenses", router = true)
        val next = AppFlow.nextStarted(router)
        assertEquals(WebAppActivity::class.java.name, next.component!!.className)
        assertTrue(next.extras!!.keySet().any { next.extras!!.get(it) == "app-expenses" })
    }

    @Test
    fun internalLinkOpensInAWebView() {
        AppFlow.openMain()
        val screen = open("navigate://vallelix.com/links/?redirect=https%3A%2F%2Fintranet.acme.example%2Fnews&title=Intranet")
        val web = AppFlow.find<android.webkit.WebView>(screen.window.decorView)!!
        AppFlow.idleUntil("the link loaded") { org.robolectric.Shadows.shadowOf(web).lastLoadedUrl == "https://intranet.acme.example/news" }
    }

    companion object {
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
