/*
 * Lets the user ask for a password reset by email. The email field is prefilled from the USERNAME
 * extra, suggests stored usernames, and is checked on every edit so that the reset button is
 * enabled only for a non-empty valid address. Submitting through the button or the keyboard's
 * Go/Enter key trims the text, checks it again, and if it passes, hides the form behind a progress
 * bar and calls userRepository.forgotPassword. On success a toast is shown and the activity
 * finishes. On failure the error type picks the message and the form comes back.
 */
package com.vallelix.ui.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.vallelix.api.error.ApiError
import com.vallelix.extensions.makeStatusBarTransparent
import com.vallelix.storage.repository.user.UserRepository
import com.vallelix.ui.view.NetworkColorsButton
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.UiUtils
import com.vallelix.util.ValidationUtils
import com.vallelix.util.helper.SimpleTextWatcher
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R.id

/**
 * A plain Activity without a support toolbar; both fields are filled by AndroidInjection in
 * onCreate before any use.
 */
class ForgotPasswordActivity : Activity() {

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent(this)
        setContentView(R.layout.activity_forgot_password)

        initEmailView()

        findViewById<NetworkColorsButton>(id.resetPasswordButton).setOnClickListener { attemptRequestPassword() }
        findViewById<TextView>(id.backToLoginButtonView).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Puts the form back to visible and hides the progress bar when the activity is destroyed.
        setProgressVisibility(false)
    }

    private fun initEmailView() {
        val emailTextView = findViewById<AppCompatAutoCompleteTextView>(id.emailTextView)
        // The text watcher is attached only later, so this setText does not validate; the explicit
        // onEmailChanged call does. A missing extra gives null, which shows the required-field
        // error and disables the button.
        val username = intent.getStringExtra("USERNAME")?.trim()
        emailTextView.setText(username)
        onEmailChanged(username)

        val usernameAdapter = ArrayAdapter<CharSequence>(
                this,
                android.R.layout.simple_dropdown_item_1line,
                sharedStorageUtils.getUsernamesForLoginAutocomplete()
        )
        emailTextView.setAdapter<ArrayAdapter<CharSequence>>(usernameAdapter)

        emailTextView.addTextChangedListener(object : SimpleTextWatcher {
            override fun afterTextChanged(editable: Editable) {
                onEmailChanged(editable.toString())
            }
        })

        // Returning true consumes the Go/Enter action after submitting; other actions fall through
        // as false.
        emailTextView.setOnEditorActionListener { _, actionId, keyEvent ->
            if (UiUtils.isKeyboardActionGoOrEnter(actionId, keyEvent)) {
                attemptRequestPassword()
                return@setOnEditorActionListener true
            } else false
        }
    }

    /**
     * Runs on every edit. It never moves focus, it only shows the error and disables the button.
     * An empty or null email shows the required message, an invalid one the invalid message, and a
     * valid one clears the error and enables the button.
     */
    private fun onEmailChanged(email: String?) {
        val resetPasswordButton = findViewById<NetworkColorsButton>(id.resetPasswordButton)
        if (email.isNullOrEmpty()) {
            showEmailErrorNonIntrusively(getString(R.string.ERROR_FIELD_REQUIRED))
            resetPasswordButton.isEnabled = false
        } else if (!ValidationUtils.isValidEmail(email)) {
            showEmailErrorNonIntrusively(getString(R.string.ERROR_INVALID_EMAIL))
            resetPasswordButton.isEnabled = false
        } else {
            clearEmailError()
            resetPasswordButton.isEnabled = true
        }
    }

    private fun attemptRequestPassword() {
        UiUtils.hideSoftKeyboard(this)

        val emailTextView = findViewById<AppCompatAutoCompleteTextView>(id.emailTextView)
        val email = emailTextView.text.toString().trim()

        emailTextView.setText(email)

        // Empty is checked before validity, so a blank field reports the required message and not
        // the invalid one. Both error branches also move focus to the field.
        when {
            email.isEmpty() -> showEmailError(getString(R.string.ERROR_FIELD_REQUIRED))
            !ValidationUtils.isValidEmail(email) -> showEmailError(getString(R.string.ERROR_INVALID_EMAIL))
            else -> {
                clearEmailError()
                requestPasswordReset(email)
            }
        }
    }

    /**
     * Switches between the progress indicator and the form.
     */
    private fun setProgressVisibility(isProgressVisible: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        val scrollView = findViewById<ScrollView>(id.scrollView)
        scrollView.visibility = if (isProgressVisible) View.GONE else View.VISIBLE
        // Visibility is set at once, and each listener sets the same final visibility again when
        // its fade over the short animation time ends.
        scrollView.animate()
                .setDuration(shortAnimTime.toLong())
                .alpha(if (isProgressVisible) 0f else 1f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ScrollView>(id.scrollView).visibility = if (isProgressVisible) View.GONE else View.VISIBLE
                    }
                })

        val progressBar = findViewById<ProgressBar>(id.progressBar)
        progressBar.visibility = if (isProgressVisible) View.VISIBLE else View.GONE
        progressBar.animate()
                .setDuration(shortAnimTime.toLong())
                .alpha((if (isProgressVisible) 1f else 0f))
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ProgressBar>(id.progressBar).visibility = if (isProgressVisible) View.VISIBLE else View.GONE
                    }
                })
    }

    private fun requestPasswordReset(email: String) {
        // The progress bar stays up until a callback arrives; only the error path hides it,
        // because success finishes the activity.
        setProgressVisibility(true)

        userRepository.forgotPassword(
                email,
                object : UserRepository.PasswordRequestListener {
                    override fun onSuccess() {
                        this@ForgotPasswordActivity.onSuccess()
                    }
                },
                object : UserRepository.ErrorListener {
                    override fun onFailure(error: Throwable) {
                        this@ForgotPasswordActivity.onError(error)
                    }
                }
        )
    }

    private fun onSuccess() {
        // A callback can arrive after the user has left the screen; a finishing activity skips the
        // toast and finish.
        if (this.isFinishing) return
        Toast.makeText(applicationContext, R.string.FORGOT_PASSWORD_ALERT_SUCCESS_DESCRIPTION, Toast.LENGTH_LONG).show()
        finish()
    }

    private fun onError(error: Throwable) {
        if (this.isFinishing) return

        when {
            // The specific unknown-email code is checked first and shown on the field. Any other
            // ApiError gives the no-connection toast, and any other Throwable the generic request
            // error toast.
            error is ApiError && error.code === ApiError.Code.UNKNOWN_EMAIL_ADDRESS -> showEmailError(getString(R.string.ERROR_UNKNOWN_EMAIL_ADDRESS))
            error is ApiError -> Toast.makeText(applicationContext, R.string.ERROR_NO_CONNECTION, Toast.LENGTH_LONG).show()
            else -> Toast.makeText(applicationContext, R.string.ERROR_REQUESTING_PASSWORD, Toast.LENGTH_LONG).show()
        }

        // Brings the form back so the user can correct the address or retry.
        setProgressVisibility(false)
    }

    private fun showEmailErrorNonIntrusively(emailErrorMessage: String) {
        val emailTextInputLayout = findViewById<TextInputLayout>(id.emailTextInputLayout)
        // The field is tinted only when no error is shown yet, so repeated errors do not tint it
        // again; the message itself is always replaced.
        if (emailTextInputLayout.error == null) {
            findViewById<AppCompatAutoCompleteTextView>(id.emailTextView).background.setColorFilter(ContextCompat.getColor(this@ForgotPasswordActivity, R.color.error), PorterDuff.Mode.SRC_ATOP)
        }
        emailTextInputLayout.error = emailErrorMessage
    }

    private fun showEmailError(emailErrorMessage: String) {
        showEmailErrorNonIntrusively(emailErrorMessage)
        findViewById<AppCompatAutoCompleteTextView>(id.emailTextView).requestFocus()
    }

    private fun clearEmailError() {
        findViewById<TextInputLayout>(id.emailTextInputLayout).error = null
        // Multiplying by white leaves each color channel unchanged, which replaces the error tint
        // with a neutral one.
        findViewById<AppCompatAutoCompleteTextView>(id.emailTextView).background.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
    }

    companion object {

        /**
         * The fully qualified class name, exposed by JvmField as a static field for Java callers.
         */
        @JvmField
        val TAG: String = ForgotPasswordActivity::class.java.name
    }
}
