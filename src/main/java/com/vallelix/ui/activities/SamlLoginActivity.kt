/*
 * Signs in with user name and password. attemptSignIn checks the fields, runs the blocking sign-in
 * call on the io scheduler and delivers the result on the UI scheduler. onSignedIn stores the
 * tokens, account and user ids, registers for push and picks the next screen. onSignInFailed maps
 * the error to a message. The signIn disposable keeps a second attempt from starting while one
 * runs, and onDestroy disposes it.
 */
package com.vallelix.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.urbanairship.push.PushMessage
import com.vallelix.VallelixApplication
import com.vallelix.api.AuthService
import com.vallelix.api.error.ApiError
import com.vallelix.api.models.AuthTokenResponse
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_saml_login.*
import nl.vallelix.socrates.R
import retrofit2.HttpException

/**
 * Signs in with user name and password at the sign-in server, stores the session and goes on to
 * the network list, or to the main screen when a network is still stored (a push that found the
 * session expired is handed on to it).
 */
class SamlLoginActivity : AppCompatActivity() {

    @Inject
    lateinit var authService: AuthService

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    @field:IoScheduler
    lateinit var ioScheduler: Scheduler

    @Inject
    @field:UiScheduler
    lateinit var uiScheduler: Scheduler

    /**
     * Live while a sign-in call runs; RxJava marks it disposed once the call succeeds or fails.
     */
    private var signIn: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saml_login)

        loginUsernameView.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, sharedStorageUtils.usernamesForLoginAutocomplete)
        )
        // Only the Done key signs in and consumes the event; other editor actions pass on.
        loginPasswordView.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_DONE).also { if (it) attemptSignIn() }
        }
        loginButton.setOnClickListener { attemptSignIn() }
        loginForgotPasswordView.setOnClickListener {
            // Passes the trimmed user name on, so the reset screen can start with it.
            startActivity(Intent(this, ForgotPasswordActivity::class.java).putExtra("USERNAME", username()))
        }
    }

    override fun onDestroy() {
        // Stops the result callbacks from touching views after the activity is gone.
        signIn?.dispose()
        super.onDestroy()
    }

    /**
     * Spaces around the user name are trimmed; the password is taken as typed.
     */
    private fun username() = loginUsernameView.text.toString().trim()

    private fun attemptSignIn() {
        val username = username()
        val password = loginPasswordView.text.toString()
        // Both errors are set before any return, so two empty fields are flagged at once, and a
        // filled field loses its error.
        loginUsernameLayout.error = if (username.isEmpty()) getString(R.string.ERROR_FIELD_REQUIRED) else null
        loginPasswordLayout.error = if (password.isEmpty()) getString(R.string.ERROR_FIELD_REQUIRED) else null
        // A running attempt makes further taps do nothing.
        if (username.isEmpty() || password.isEmpty() || signIn?.isDisposed == false) return

        setLoading(true)
        // execute() blocks, so it runs on the io scheduler; a response without body becomes an
        // HttpException and reaches onSignInFailed.
        signIn = Single.fromCallable {
            val response = authService.signIn(username, password).execute()
            response.body() ?: throw HttpException(response)
        }
            .subscribeOn(ioScheduler)
            .observeOn(uiScheduler)
            .subscribe({ onSignedIn(username, it) }, ::onSignInFailed)
    }

    private fun onSignedIn(username: String, tokens: AuthTokenResponse) {
        with(sharedStorageUtils) {
            // The session is stored before registerDevice and before the next screen starts.
            storeTokens(tokens.accessToken, tokens.refreshToken, tokens.expiresIn)
            storeAccountId(tokens.accountId)
            storeUserEid(tokens.userEid)
            addUsernameForLoginAutocomplete(username)
        }
        VallelixApplication.appComponent.pushRegistrar.registerDevice()
        val push = intent.getParcelableExtra<PushMessage>(PUSH_MESSAGE)
        // With no stored network the user must pick one; otherwise the main screen opens with any
        // push this screen was started with.
        val next = if (sharedStorageUtils.networkEid == null) {
            SelectNetworkActivity.getStartIntent(this, true)
        } else {
            MainActivity.getStartIntent(this).apply { push?.let { putExtra(PUSH_MESSAGE, it) } }
        }
        startActivity(next)
        // Finishing removes the sign-in screen from the back stack.
        finish()
    }

    private fun onSignInFailed(error: Throwable) {
        setLoading(false)
        loginErrorView.visibility = View.VISIBLE
        loginErrorView.setText(
            when ((error as? ApiError)?.code) {
                ApiError.Code.INVALID_CREDENTIALS, ApiError.Code.UNAUTHORIZED, ApiError.Code.BAD_REQUEST -> R.string.LOGIN_ERROR_INVALID_CREDENTIALS
                ApiError.Code.NO_CONNECTION -> R.string.ERROR_NO_CONNECTION
                else -> R.string.GENERAL_ERROR_DESCRIPTION
            }
        )
    }

    private fun setLoading(loading: Boolean) {
        // While loading, the button is off and the last error is hidden.
        loginProgressBar.visibility = if (loading) View.VISIBLE else View.GONE
        loginButton.isEnabled = !loading
        if (loading) loginErrorView.visibility = View.GONE
    }

    private companion object {
        const val PUSH_MESSAGE = "PUSH_MESSAGE"
    }
}
