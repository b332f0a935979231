/*
 * Robolectric tests, run under AppTestRunner, drive the session screens end to end against a test
 * backend: forgot password, set password, the terms and privacy dialogs raised on the network
 * list, and leaving for the network list from the More menu. The private helpers wrap AppFlow to
 * sign in, open the network list and wait for dialogs, and they read backend state through
 * TimelineBackend.api. Three tests scope a change to a user record with PlatformFlow.withRecord,
 * and that record decides which step the network list asks for. Asynchronous steps go through
 * AppFlow.idleUntil with a condition and a label, and the assertions check both the UI and the
 * backend.
 */
package com.vallelix.ui.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.vallelix.service.emitter.EmitterSocket
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.PlatformFlow
import com.vallelix.testing.TimelineBackend
import com.vallelix.ui.activities.legaldocuments.TermsOfUseAcceptanceActivity
import com.vallelix.ui.activities.password.SetPasswordActivity
import com.vallelix.ui.fragments.PrivacyStatementDialogFragment
import com.vallelix.ui.fragments.TosDialogFragment
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/** The session: password reset and set, terms and privacy acceptance, switching network. */
@RunWith(AppTestRunner::class)
class SessionPlatformTest {
    /**
     * Opens the forgot-password screen directly with the USERNAME extra as its prefilled address,
     * so validation is tested without passing through the login screen.
     */
    private fun forgotPassword(username: String) =
        AppFlow.show<ForgotPasswordActivity>(Intent(AppFlow.app, ForgotPasswordActivity::class.java).putExtra("USERNAME", username))

    /**
     * Reads the endUserMetadata of network n-acme as the given user; first throws if that network
     * is not listed, and the !! fails the test on a missing response.
     */
    private fun networkMeta(user: String) = TimelineBackend.api("GET", "networks", user = user)!!.asJsonArray
        .map { it.asJsonObject }.first { it["EID"].asString == "n-acme" }["endUserMetadata"].asJsonObject

    /**
     * Signs in as the given user and shows the activity that sign-in started as the network list.
     */
    private fun networkList(user: String) = AppFlow.show<SelectNetworkActivity>(AppFlow.nextStarted(AppFlow.submitSignIn(user, "vallelix")))

    /**
     * Waits until a DialogFragment with this tag exists and its dialog is showing, then returns
     * that dialog as an AlertDialog so the caller can press its buttons; the safe casts keep the
     * condition false while the fragment is absent instead of throwing.
     */
    private fun dialogOf(activity: SelectNetworkActivity, tag: String): AlertDialog {
        AppFlow.idleUntil("dialog $tag") { (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /** A known address gets the reset mail; the screen thanks and closes. */
    @Test
    fun forgotPasswordRequestsTheResetAndCloses() {
        val login = AppFlow.show<SamlLoginActivity>()
        // The surrounding spaces are deliberate: the test expects the reset to succeed anyway, so
        // it checks that they are ignored.
        login.findViewById<EditText>(R.id.loginUsernameView).setText(" ann@acme.example ")
        // Tapping the link by its text starts the forgot-password screen, and the next started
        // intent carries the typed address.
        AppFlow.tap(login, "Forgot password?")
        val screen = AppFlow.show<ForgotPasswordActivity>(AppFlow.nextStarted(login))
        screen.findViewById<View>(R.id.resetPasswordButton).performClick()
        // The toast is read only once the screen is finishing, because both follow the backend
        // reply.
        AppFlow.idleUntil("the screen closed") { screen.isFinishing }
        assertEquals(screen.getString(R.string.FORGOT_PASSWORD_ALERT_SUCCESS_DESCRIPTION), ShadowToast.getTextOfLatestToast())
    }

    /** A malformed address keeps the button off; an unknown one is named on the field and the screen stays. */
    @Test
    fun forgotPasswordRejectsMalformedAndUnknownAddresses() {
        // A malformed prefilled address already shows the invalid-address error before any typing.
        val screen = forgotPassword("not-an-address")
        val button = screen.findViewById<View>(R.id.resetPasswordButton)
        val field = screen.findViewById<TextInputLayout>(R.id.emailTextInputLayout)
        assertFalse(button.isEnabled)
        assertEquals(screen.getString(R.string.ERROR_INVALID_EMAIL), field.error)
        // A well-formed address enables the button; this address is unknown to the backend, so
        // only the server reply can reject it.
        screen.findViewById<EditText>(R.id.emailTextView).setText("nobody@acme.example")
        assertTrue(button.isEnabled)
        button.performClick()
        // Waits rather than asserting right after the click, because the error arrives with the
        // backend answer.
        AppFlow.idleUntil("the unknown-address error") { field.error == screen.getString(R.string.ERROR_UNKNOWN_EMAIL_ADDRESS) }
        assertFalse(screen.isFinishing)
    }

    /** A user who hasn't accepted the terms reads and accepts them; the list goes on to the next precondition. */
    @Test
    fun termsAreAcceptedFromTheNetworkList() = PlatformFlow.withRecord("users", "u-bob", {}) {
        // The empty edit leaves the user record unchanged inside the body, so the network list
        // opens with the terms dialog.
        val select = networkList("bob")
        dialogOf(select, TosDialogFragment.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var found: ShadowActivity.IntentForResult? = null
        AppFlow.idleUntil("the terms screen started") {
            // Drains the queue of activities started for a result until the terms screen turns up,
            // skipping any other intent; found is set inside the condition so that the match
            // outlives the wait.
            found = generateSequence { shadowOf(select).nextStartedActivityForResult }
                .firstOrNull { it.intent.component?.className == TermsOfUseAcceptanceActivity::class.java.name }
            found != null
        }
        val started = found!!
        // Pins the request code the terms screen is started with; the result handed back below is
        // for this same intent.
        assertEquals(701, started.requestCode)
        val terms = AppFlow.show<TermsOfUseAcceptanceActivity>(started.intent)
        val accept = terms.findViewById<View>(R.id.termsAcceptButton)
        // Accept is enabled only once the terms have loaded, so the test waits for that before
        // clicking.
        AppFlow.idleUntil("the terms loaded") { accept.isEnabled }
        accept.performClick()
        AppFlow.idleUntil("the terms screen closed") { terms.isFinishing }
        // The backend now records terms version 2 as accepted for this user on n-acme.
        assertEquals("2", networkMeta("bob")["acceptedTermsVersion"].asString)
        // Robolectric does not deliver a finished activity's result on its own, so the terms
        // screen's result code and intent are handed to the list by hand, after which the list
        // must show the privacy dialog.
        shadowOf(select).receiveResult(started.intent, shadowOf(terms).resultCode, shadowOf(terms).resultIntent)
        assertNotNull(dialogOf(select, PrivacyStatementDialogFragment.TAG))
    }

    /** Accepting the privacy statement records it and opens the main screen. */
    @Test
    fun privacyStatementIsAcceptedAndTheTimelineOpens() = PlatformFlow.withRecord("users", "u-bob",
        { it.add("\$acceptedTerms", JsonObject().apply { addProperty("n-acme", "2") }) }) {
        // The record edit marks terms version 2 as accepted on n-acme, so the list skips the terms
        // and opens with the privacy dialog.
        val select = networkList("bob")
        dialogOf(select, PrivacyStatementDialogFragment.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The backend write is checked separately afterwards, since it may land after the main
        // screen has started.
        PlatformFlow.awaitStarted(select, MainActivity::class.java, "the main screen")
        // The field may be absent or JSON null until the write lands; takeUnless turns JSON null
        // into a Kotlin null, so the condition reads false instead of throwing.
        AppFlow.idleUntil("the acceptance on the backend") { networkMeta("bob")["acceptedPrivacyStatementVersion"]?.takeUnless { it.isJsonNull }?.asString == "3" }
    }

    /** A too-short or weak password is refused on the spot; a strong confirmed one is set and works for signing in. */
    @Test
    fun passwordIsSetForTheAccount() = PlatformFlow.withRecord("users", "u-carla", {}) {
        // Signs in so the set-password screen has a session; only the started intent is consumed,
        // and that activity is never shown.
        AppFlow.nextStarted(AppFlow.submitSignIn("carla", "vallelix"))
        // Started for network n-club, which the result intent has to carry back.
        val screen = AppFlow.show<SetPasswordActivity>(SetPasswordActivity.getStartIntent(AppFlow.app, "n-club"))
        // Fills both fields and presses the button; the assertions that follow do not wait, so the
        // short and weak checks must be done on the device.
        fun submit(password: String, confirmation: String) {
            screen.findViewById<EditText>(R.id.setPasswordView).setText(password)
            screen.findViewById<EditText>(R.id.setPasswordConfirmView).setText(confirmation)
            screen.findViewById<View>(R.id.setPasswordButton).performClick()
        }
        // Too short: the test checks only that some error is set, not its text.
        submit("short", "short")
        assertNotNull(screen.findViewById<TextInputLayout>(R.id.setPasswordLayout).error)
        // Eight identical letters pass the length check but must be refused as weak with that
        // exact message.
        submit("aaaaaaaa", "aaaaaaaa")
        assertEquals(screen.getString(R.string.SET_PASSWORD_ERROR_WEAK), screen.findViewById<TextInputLayout>(R.id.setPasswordLayout).error)
        // Mixed case, digits and symbols pass both checks, so this password is sent.
        submit("Tr4il-Mix-2026", "Tr4il-Mix-2026")
        AppFlow.idleUntil("the screen closed") { screen.isFinishing }
        // The screen returns RESULT_OK and echoes the network EID to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("n-club", shadowOf(screen).resultIntent.getStringExtra("NETWORK_EID"))
        // Proves on the backend that the new password signs in.
        assertTrue(PlatformFlow.passwordWorks("carla", "Tr4il-Mix-2026"))
    }

    /** "Networks" in the More menu reports the user offline and opens the network list. */
    @Test
    fun moreMenuNetworksGoesOfflineAndOpensTheList() {
        val main = AppFlow.openMain()
        // Reads the user's presence on n-acme straight from the backend.
        fun presence() = TimelineBackend.api("GET", "networks/n-acme/users/u-ann/presence")!!.asJsonObject["status"].asString
        // Requires both a connected socket and online on the backend, so that the later offline
        // state is a real change.
        AppFlow.idleUntil("ann online") { main.emitterSocket.status == EmitterSocket.Status.CONNECTED && presence() == "online" }
        // Selecting the More tab adds its fragment, tagged with the menu id as a string.
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigation).selectedItemId = R.id.moreMenuScreen
        // The fragment can exist before its view; waiting for the view keeps requireView from
        // failing.
        AppFlow.idleUntil("the more menu") { main.supportFragmentManager.findFragmentByTag(R.id.moreMenuScreen.toString())?.view != null }
        val more = main.supportFragmentManager.findFragmentByTag(R.id.moreMenuScreen.toString())!!
        // Runs the Networks drawer action as a tap would, without laying out the menu.
        more.requireView().findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawer_networks, 0)
        PlatformFlow.awaitStarted(main, SelectNetworkActivity::class.java, "the network list")
        // Leaving for the network list must turn the presence to offline on the backend.
        AppFlow.idleUntil("ann offline") { presence() == "offline" }
    }
}
