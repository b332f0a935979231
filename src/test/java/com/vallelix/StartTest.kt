/*
 * Walks through the app's start under Robolectric: sign-in with a good and a bad password, picking
 * a network from the list, landing on the main screen with its timeline, and logout.
 * launcherTarget builds a fresh LauncherActivity each time and reads the class of the activity it
 * starts. This lets each test check where a cold start would lead at that moment, before sign-in,
 * after it and after logout.
 */
package com.vallelix

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.LauncherActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SamlLoginActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The start: launcher, sign-in, network list, main screen, and logout back to the launcher. */
@RunWith(AppTestRunner::class)
class StartTest {

    private fun launcherTarget(): String =
        AppFlow.nextStarted(Robolectric.buildActivity(LauncherActivity::class.java).setup().get()).component!!.className

    @Test
    fun launcherSendsANewUserToSignIn() {
        assertTrue(AppFlow.app is VallelixApplication)
        assertEquals(SamlLoginActivity::class.java.name, launcherTarget())
    }

    @Test
    fun wrongPasswordIsRefusedWithAMessage() {
        val login = AppFlow.submitSignIn("ann", "not-the-password")
        val error = login.findViewById<TextView>(R.id.loginErrorView)
        AppFlow.idleUntil("the sign-in error") { error.text.isNotEmpty() }
        assertEquals(login.getString(R.string.LOGIN_ERROR_INVALID_CREDENTIALS), error.text.toString())
        // A refused sign-in starts no activity, and the launcher still sends the user to sign-in.
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals(SamlLoginActivity::class.java.name, launcherTarget())
    }

    @Test
    fun signInAndPickANetworkOpensTheMainScreenWithItsTimeline() {
        val networkList = AppFlow.nextStarted(AppFlow.submitSignIn("ann", "vallelix"))
        assertEquals(SelectNetworkActivity::class.java.name, networkList.component!!.className)

        val select = AppFlow.show<SelectNetworkActivity>(networkList)
        val list = select.findViewById<RecyclerView>(R.id.networksRecyclerView)
        AppFlow.idleUntil("ann's two networks") { (list.adapter?.itemCount ?: 0) == 2 }
        // The list is measured and laid out by hand so that the RecyclerView creates a view holder
        // at position 0 to click.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val main = AppFlow.nextStarted(select)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Once a network is picked, a cold start goes straight to the main screen.
        assertEquals(MainActivity::class.java.name, launcherTarget())

        val screen = AppFlow.show<MainActivity>(main)
        AppFlow.idleUntil("the seeded welcome update on the timeline") {
            AppFlow.texts(screen).any { it.startsWith("Welcome to Acme Connect") }
        }
    }

    @Test
    fun logOutEndsTheSessionAndReturnsToTheLauncher() {
        val select = AppFlow.show<SelectNetworkActivity>(AppFlow.nextStarted(AppFlow.submitSignIn("ann", "vallelix")))
        shadowOf(select).clickMenuItem(R.id.action_logout)
        assertEquals(LauncherActivity::class.java.name, AppFlow.nextStarted(select).component!!.className)
        // Logout invalidates the stored refresh token, so the launcher sends the user to sign-in
        // again.
        assertEquals(false, select.sharedStorageUtils.isRefreshTokenValid)
        assertEquals(SamlLoginActivity::class.java.name, launcherTarget())
    }
}
