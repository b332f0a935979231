/*
 * Shows a failure as a long snackbar over the activity's content view. Specific texts cover no
 * connection, an expired session and an unknown email address; anything else gets a general text
 * and is logged as a warning.
 */
package com.vallelix.error

import android.app.Activity
import com.google.android.material.snackbar.Snackbar
import com.vallelix.api.error.ApiError
import com.vallelix.util.Logger
import com.vallelix.util.NetworkUtils
import java.io.IOException
import nl.vallelix.socrates.R

/** Tells the user about a failed action in a snackbar. */
object ErrorHandler {
    private const val TAG = "ErrorHandler"

    fun handleError(activity: Activity?, error: Throwable?) {
        // Nothing is shown for a null argument or a finishing activity, since there is either
        // nothing to report or no live screen to show it on.
        if (activity == null || error == null || activity.isFinishing) return
        val message = when {
            error is ApiError && error.code == ApiError.Code.NO_CONNECTION -> R.string.ERROR_NO_CONNECTION
            error is ApiError && error.code == ApiError.Code.UNAUTHORIZED -> R.string.ERROR_SESSION_EXPIRED
            error is ApiError && error.code == ApiError.Code.UNKNOWN_EMAIL_ADDRESS -> R.string.ERROR_UNKNOWN_EMAIL_ADDRESS
            // Only IOExceptions that are not ApiErrors land here, so an ApiError with any other
            // code falls through to the general text.
            error !is ApiError && error is IOException -> R.string.ERROR_NO_CONNECTION
            else -> {
                // Only unrecognised errors are reported; the mapped cases above just show their
                // text.
                Logger.reportWarning(TAG, "Error shown to the user", error)
                R.string.GENERAL_ERROR_DESCRIPTION
            }
        }
        // android.R.id.content is the activity's root content view, so the snackbar appears
        // whatever layout the activity uses.
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    /** A lasting "no connection" notice whose retry action runs retry. */
    fun handleNoConnectionError(activity: Activity, retry: () -> Unit) {
        NetworkUtils.showNoConnectionSnackbar(activity) { retry() }
    }
}
