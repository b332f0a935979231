/*
 * Static helpers that drop the web views' cookies and show a no-connection snackbar with a retry
 * action.
 */
package com.vallelix.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.CookieManager
import com.google.android.material.snackbar.Snackbar
import com.vallelix.Environment
import nl.vallelix.socrates.R

@Suppress("UNUSED_PARAMETER")
class NetworkUtils(context: Context, environment: Environment) {

    companion object {
        /** Drops the web views' session cookies (logout). */
        @JvmStatic
        fun clearCookies() {
            // removeAllCookies runs asynchronously with no callback; flush writes the cookie store
            // to persistent storage.
            CookieManager.getInstance().run {
                removeAllCookies(null)
                flush()
            }
        }

        @JvmStatic
        fun showNoConnectionSnackbar(activity: Activity, retry: View.OnClickListener) {
            // Anchored to the activity's content view; it stays until retry is tapped or it is
            // dismissed.
            Snackbar.make(activity.findViewById(android.R.id.content), R.string.ERROR_NO_CONNECTION, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.RETRY_BUTTON_TITLE, retry)
                .show()
        }
    }
}
