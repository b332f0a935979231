package com.vallelix.ui.fragments.users

import android.view.View
import android.widget.EditText
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import com.vallelix.ui.activities.more.navigation.Navigation
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.activities.settings.user.ProfileSettingsActivity
import com.vallelix.ui.activities.users.SearchActivity
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(AppTestRunner::class)
class PeopleJobsTest {
    private fun people() = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.People))

    @Test
    fun peopleDirectoryListsTheNetworksUsers() {
        AppFlow.openMain()
        val screen = people()
        AppFlow.waitForText(screen, "Bob Jansen")
        AppFlow.waitForText(screen, "Consultant")
    }

    @Test
    fun searchingPeopleNarrowsTheList() {
        AppFlow.openMain()
        val screen = AppFlow.show<SearchActivity>(SearchActivity.getUserSearchIntent(AppFlow.app, "n-acme"))
        AppFlow.search(screen, "Carla")
        AppFlow.idleUntil("only Carla listed") {
            AppFlow.texts(screen).let { "Carla Smit" in it && "Bob Jansen" !in it }
        }
    }

    @Test
    fun tappingAPersonOpensTheirProfile() {
        AppFlow.openMain()
        val screen = people()
        AppFlow.tap(screen, "Bob Jansen")
        val next = AppFlow.nextStarted(screen)
        val profile = AppFlow.show<UserActivity>(next)
        AppFlow.idleUntil("Bob's name as title") { profile.title == "Bob Jansen" }
    }

    @Test
    fun editedFamilyNameIsSaved() {
        AppFlow.openMain() // loads the active user
        try {
            saveFamilyName("de Vries-Bakker")
        } finally {
            saveFamilyName("de Vries")
        }
    }

    private fun saveFamilyName(familyName: String) {
        val main = AppFlow.show<MainActivity>(MainActivity.getStartIntent(AppFlow.app))
        AppFlow.idleUntil("the active user") { main.dbHandler.activeProfileUser != null }
        val screen = AppFlow.show<ProfileSettingsActivity>(ProfileSettingsActivity.getStartIntent(AppFlow.app, "n-acme"))
        val field = screen.findViewById<EditText>(R.id.familyNameTextInputEditText)
        AppFlow.idleUntil("the profile shown") { field.text.isNotEmpty() }
        field.setText(familyName)
        screen.onOptionsItemSelected(RoboMenuItem(R.id.container))
        AppFlow.idleUntil("the profile saved and closed") { screen.isFinishing }
        assertEquals(familyName, main.userService.getUser("n-acme", "u-ann").blockingGet().name?.familyName)
    }
}
