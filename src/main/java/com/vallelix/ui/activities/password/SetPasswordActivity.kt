/*
 * Validates a new password and its confirmation on tap, then sends the password with
 * AuthService.setPassword on the IO scheduler. Success returns RESULT_OK with the network eid from
 * the start intent; failure re-enables the form and shows a toast. The single Disposable request
 * blocks double submission and is disposed in onDestroy.
 */
package com.vallelix.ui.activities.password

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.vallelix.api.AuthService
import com.vallelix.api.error.ApiError
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.password.PasswordStrength
import dagger.android.AndroidInjection
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_set_password.*
import nl.vallelix.socrates.R
import retrofit2.HttpException

/** A network asks for a password on the account before it can be used; RESULT_OK carries NETWORK_EID. */
class SetPasswordActivity : AppCompatActivity() {

    @Inject
    lateinit var authService: AuthService

    @Inject
    @field:IoScheduler
    lateinit var ioScheduler: Scheduler

    @Inject
    @field:UiScheduler
    lateinit var uiScheduler: Scheduler

    /**
     * The running setPassword call; null before the first tap.
     */
    private var request: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_password)
        setPasswordToolbar.setTitle(R.string.SET_PASSWORD_TITLE)
        setSupportActionBar(setPasswordToolbar)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, setPasswordToolbar)
        setPasswordButton.setOnClickListener { attemptSetPassword() }
    }

    override fun onDestroy() {
        request?.dispose()
        super.onDestroy()
    }

    private fun attemptSetPassword() {
        val password = setPasswordView.text.toString()
        val confirmation = setPasswordConfirmView.text.toString()
        // Length is checked before strength, so a seven-character password shows only the
        // too-short error, with MIN_LENGTH 8.
        setPasswordLayout.error = when {
            password.length < MIN_LENGTH -> getString(R.string.SET_PASSWORD_ERROR_TOO_SHORT, MIN_LENGTH)
            PasswordStrength.isWeak(password) -> getString(R.string.SET_PASSWORD_ERROR_WEAK)
            else -> null
        }
        // Both fields get their errors before the check below, so the user sees every problem at
        // once.
        setPasswordConfirmLayout.error = if (confirmation != password) getString(R.string.SET_PASSWORD_ERROR_MISMATCH) else null
        // A request that is still running leaves isDisposed false, so a second tap during it
        // returns here.
        if (setPasswordLayout.error != null || setPasswordConfirmLayout.error != null || request?.isDisposed == false) return

        setLoading(true)
        request = Completable.fromAction {
            val response = authService.setPassword(password).execute()
            // A non-2xx reply becomes HttpException and goes to the error callback; the response
            // body is not read.
            if (!response.isSuccessful) throw HttpException(response)
        }
            .subscribeOn(ioScheduler)
            .observeOn(uiScheduler)
            .subscribe({
                // Passes back the NETWORK_EID the screen was started with.
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_NETWORK_EID, intent.getStringExtra(EXTRA_NETWORK_EID)))
                finish()
            }, {
                setLoading(false)
                // An ApiError with code NO_CONNECTION gets the no-connection text; any other
                // throwable, an HttpException included, gets the general error.
                val message = if ((it as? ApiError)?.code == ApiError.Code.NO_CONNECTION) R.string.ERROR_NO_CONNECTION else R.string.GENERAL_ERROR_DESCRIPTION
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            })
    }

    private fun setLoading(loading: Boolean) {
        // The button is disabled while loading and enabled again on failure.
        setPasswordProgressBar.visibility = if (loading) View.VISIBLE else View.GONE
        setPasswordButton.isEnabled = !loading
    }

    companion object {
        private const val EXTRA_NETWORK_EID = "NETWORK_EID"
        private const val MIN_LENGTH = 8

        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String): Intent =
            Intent(context, SetPasswordActivity::class.java).putExtra(EXTRA_NETWORK_EID, networkEid)
    }
}
