/*
 * Exercises the people directory and the user's own profile: listing, searching, opening a
 * profile, editing name, job title, birthday and phone, the business unit tab, and uploading and
 * deleting an avatar. Each test opens the main screen, reaches a screen by intent or through the
 * More menu, acts on it, then polls either the backend (ann()) or the app's local data (dbHandler,
 * userService) with idleUntil until the change shows. Tests that change the user restore the old
 * values in a finally block.
 */
package com.vallelix.ui.fragments.users

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import com.vallelix.testing.TimelineBackend
import com.vallelix.ui.fragments.options.ImageUploadOptionsFragment
import java.io.File
import org.robolectric.shadows.ShadowDialog
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import com.vallelix.ui.activities.more.navigation.Navigation
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.activities.settings.user.ProfileSettingsActivity
import com.vallelix.ui.activities.users.SearchActivity
import com.vallelix.usecase.GetUsersUseCase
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
        // Waits for a user's name and a job title, so the list rows carry profile details as well
        // as names.
        AppFlow.waitForText(screen, "Bob Jansen")
        AppFlow.waitForText(screen, "Consultant")
    }

    @Test
    fun searchingPeopleNarrowsTheList() {
        AppFlow.openMain()
        val screen = AppFlow.show<SearchActivity>(SearchActivity.getUserSearchIntent(AppFlow.app, "n-acme"))
        AppFlow.search(screen, "Carla")
        // Requires one name present and another absent, so a list that has not yet been filtered
        // does not pass.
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
        // The profile's title turns into the user's name once the user is loaded.
        AppFlow.idleUntil("Bob's name as title") { profile.title == "Bob Jansen" }
    }

    @Test
    fun editedFamilyNameIsSaved() {
        AppFlow.openMain() // loads the active user
        try {
            // The finally block puts the seeded family name back even when saving fails.
            saveFamilyName("de Vries-Bakker")
        } finally {
            saveFamilyName("de Vries")
        }
    }

    private fun saveFamilyName(familyName: String) {
        val main = AppFlow.show<MainActivity>(MainActivity.getStartIntent(AppFlow.app))
        // The profile screen is opened only after the active user is in the local database.
        AppFlow.idleUntil("the active user") { main.dbHandler.activeProfileUser != null }
        val screen = AppFlow.show<ProfileSettingsActivity>(ProfileSettingsActivity.getStartIntent(AppFlow.app, "n-acme"))
        val field = screen.findViewById<EditText>(R.id.familyNameTextInputEditText)
        // A non-empty field shows the profile has loaded, so setText is not overwritten by the
        // load.
        AppFlow.idleUntil("the profile shown") { field.text.isNotEmpty() }
        field.setText(familyName)
        // The menu item with R.id.container is the save action; the screen finishes once the save
        // is done.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.container))
        AppFlow.idleUntil("the profile saved and closed") { screen.isFinishing }
        // Reads the saved name through the app's own user service rather than the backend.
        assertEquals(familyName, main.userService.getUser("n-acme", "u-ann").blockingGet().name?.familyName)
    }

    /** A fresh sign-in loads ann's memberships, so People shows her business unit's tab before everyone's; it lists that unit's members. */
    @Test
    fun peopleShowsTheBusinessUnitTab() {
        val main = AppFlow.openMain()
        // Waits until business_unit memberships are stored; orEmpty treats a null result as none
        // yet.
        AppFlow.idleUntil("ann's memberships") { main.dbHandler.getMyGroups("business_unit").orEmpty().isNotEmpty() }
        val screen = AppFlow.openFromMore(main, "People")
        val tabs = screen.findViewById<TabLayout>(R.id.usersTabLayout)
        // The order must match exactly: the unit's tab comes before everyone's.
        AppFlow.idleUntil("the Sales tab") { tabs.isShown && (0 until tabs.tabCount).map { "${tabs.getTabAt(it)!!.text}" } == listOf("Sales", "All people") }
        AppFlow.idleUntil("only Sales' members on its tab") {
            // Lays the screen out so the pager's fragments have views to read.
            AppFlow.layOut(screen)
            val sales = AppFlow.fragments(screen).filterIsInstance<UserListFragment>()
                .firstOrNull { it.requireArguments().getSerializable("USER_COLLECTION_TYPE") == GetUsersUseCase.UsersCollectionType.BUSINESS_UNIT }
            // A list without a view yields null, which the final == true counts as not yet.
            sales?.view?.let { AppFlow.texts(it) }?.let { "Bob Jansen" in it && "Ann de Vries" in it && "Carla Smit" !in it } == true
        }
    }

    private fun ann() = TimelineBackend.api("GET", "networks/n-acme/users/u-ann")!!.asJsonObject

    /** From More ▸ Settings ▸ Profile ann sets her job title, her birthday with the date picker and a phone number; Done saves them. */
    @Test
    fun jobTitleBirthdayAndPhoneAreSaved() {
        // Snapshot of the user, so the finally block can post back the fields this test changes.
        val before = ann()
        try {
            val main = AppFlow.openMain()
            AppFlow.idleUntil("the active user") { main.dbHandler.activeProfileUser != null }
            AppFlow.more(main).findViewById<View>(R.id.settingsButton).performClick()
            val settings = AppFlow.show<MoreMenuNavigationActivity>(AppFlow.nextStarted(main))
            // Taps the profile row by its string resource, so the match follows the app's own
            // label.
            AppFlow.tap(settings, settings.getString(R.string.label_profile))
            val screen = AppFlow.show<ProfileSettingsActivity>(AppFlow.nextStarted(settings))
            val jobTitle = screen.findViewById<EditText>(R.id.jobTitleTextInputEditText)
            val phones = screen.findViewById<ViewGroup>(R.id.phonesLayout)
            // Waits for the job title and both phone rows; the second row gets the new number.
            AppFlow.idleUntil("the profile shown") { jobTitle.text.isNotEmpty() && phones.childCount == 2 }
            jobTitle.setText("Head of communications")
            phones.getChildAt(1).findViewById<EditText>(R.id.contactTextInputEditText).setText("201234567")
            screen.findViewById<View>(R.id.birthdayTextInputEditText).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 5, 15) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppFlow.tapMenuItem(screen, R.id.container)
            AppFlow.idleUntil("the profile saved and closed") { screen.isFinishing }
            val saved = ann()
            assertEquals("Head of communications", saved["jobTitle"].asString)
            assertEquals("1990-06-15", saved["birthday"].asString)
            // The seeded number stays first and the entered number follows it.
            assertEquals(listOf("612345678", "201234567"), saved["telephoneNumbers"].asJsonArray.map { it.asJsonObject["value"].asString })
        } finally {
            // Posts back only the identifying fields and the three edited ones, taken from the
            // snapshot.
            TimelineBackend.api("POST", "networks/n-acme/users/u-ann", listOf("EID", "type", "jobTitle", "birthday", "telephoneNumbers").associateWith { before[it] })
        }
    }

    /** On her own profile ann picks a gallery image as avatar: it is uploaded and becomes her avatar; delete removes it. */
    @Test
    fun ownAvatarIsUploadedAndDeleted() {
        val main = AppFlow.openMain()
        AppFlow.idleUntil("the active user") { main.dbHandler.activeProfileUser != null }
        // Tapping the cover card on the More screen opens the user's own profile.
        AppFlow.more(main).findViewById<View>(R.id.coverCardView).performClick()
        val profile = AppFlow.show<UserActivity>(AppFlow.nextStarted(main))
        fun pick(option: Int) {
            profile.findViewById<View>(R.id.avatarImageView).performClick()
            var sheet: View? = null
            // The options sheet appears as a fragment; its view is captured inside the poll and
            // clicked once present.
            AppFlow.idleUntil("the picture options") { sheet = profile.supportFragmentManager.fragments.filterIsInstance<ImageUploadOptionsFragment>().firstOrNull()?.view; sheet != null }
            sheet!!.findViewById<View>(option).performClick()
        }
        pick(R.id.pickFromGalleryOption)
        // A small temporary file stands in for the chosen image.
        val image = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
        // Answers the gallery request the app started, with RESULT_OK and the file's URI, as a
        // picker would.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        AppFlow.idleUntil("the avatar uploaded and stored") {
            val url = ann()["avatarThumbnailUrl"]?.asString
            // The backend's new URL must also reach the locally stored active user.
            url != null && main.dbHandler.activeProfileUser?.avatarThumbnailUrl == url
        }
        pick(R.id.deletePictureOption)
        // Deleting clears the URL both on the backend and in the local user.
        AppFlow.idleUntil("the avatar deleted") { ann()["avatarThumbnailUrl"] == null && main.dbHandler.activeProfileUser?.avatarThumbnailUrl == null }
    }
}
