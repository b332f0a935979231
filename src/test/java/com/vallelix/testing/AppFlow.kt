package com.vallelix.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.vallelix.VallelixApplication
import com.vallelix.ui.activities.SamlLoginActivity
import nl.vallelix.socrates.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What a user does to reach a screen: the same steps the app takes, run on Robolectric's main looper. */
object AppFlow {
    val app: VallelixApplication get() = RuntimeEnvironment.getApplication() as VallelixApplication

    /** Runs the main looper until [condition] holds; background work (the app's I/O scheduler) runs meanwhile. */
    fun idleUntil(what: String, timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** The activity the given one started next, waiting for it. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        idleUntil("an activity started by ${activity.javaClass.simpleName}") {
            next = shadowOf(activity).nextStartedActivity
            next != null
        }
        return next!!
    }

    /** Types the credentials into the sign-in screen and presses its button; returns the screen. */
    fun submitSignIn(user: String, password: String): SamlLoginActivity {
        val login = Robolectric.buildActivity(SamlLoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.loginUsernameView).setText(user)
        login.findViewById<EditText>(R.id.loginPasswordView).setText(password)
        login.findViewById<View>(R.id.loginButton).performClick()
        return login
    }

    /** Signs in through the sign-in screen and makes [networkEid] the active network, as the network list does. */
    fun signIn(networkEid: String = "n-acme", user: String = "ann", password: String = "vallelix") {
        nextStarted(submitSignIn(user, password))
        VallelixApplication.navigationService.setNetworkEidAndClearState(networkEid)
    }

    /** The texts of every text view the activity shows now. */
    fun texts(activity: Activity): List<String> {
        val found = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView) found += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    /** Builds and shows [T] for [intent] (its own start intent by default). */
    inline fun <reified T : Activity> show(intent: Intent = Intent(app, T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()
}
