/*
 * Shows a statement for one network in a web view, which the user must tick and accept before the
 * screen closes. Back presses are ignored. Taps and checkbox changes go to LockoutViewModel. Each
 * state it emits comes back through onChanged, which sets progress, error and content visibility,
 * button enablement and closing.
 */
package com.vallelix.ui.activities.activitycontrol

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.setDrawableColorFilter
import com.vallelix.extensions.setVisible
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_lockout.*
import nl.vallelix.socrates.R

class LockoutActivity : AppCompatActivity(R.layout.activity_lockout), Observer<LockoutStatementState> {

    companion object {

        /**
         * These extra keys are shared by getIntent, onCreate and onNewIntent. A key changed in one
         * place alone makes the reads miss the value.
         */
        private const val EXTRA_NETWORK_EID = "NETWORK_EID"
        private const val EXTRA_USER_EID = "USER_EID"

        @JvmStatic
        fun getIntent(context: Context, networkEid: String, userEid: String): Intent {
            return Intent(context, LockoutActivity::class.java)
                .putExtra(EXTRA_NETWORK_EID, networkEid)
                .putExtra(EXTRA_USER_EID, userEid)
        }
    }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private lateinit var viewModel: LockoutViewModel

    private lateinit var networkEid: String
    private lateinit var userEid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs ahead of super.onCreate, as Dagger Android expects for activities, so
        // viewModelsFactory is set before it is read below.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        networkEid = intent.getStringExtra(EXTRA_NETWORK_EID)
        userEid = intent.getStringExtra(EXTRA_USER_EID)

        // The view model is scoped to this activity, so the same instance and its state survive
        // configuration changes.
        viewModel = ViewModelProvider(this, viewModelsFactory).get(LockoutViewModel::class.java)
        // The activity is both lifecycle owner and observer, so every emitted state lands in
        // onChanged.
        viewModel.observeUiState(this, this)

        // The statement loads at once; the retry button and onNewIntent start the same load.
        viewModel.loadStatement(networkEid)

        lockoutStatementAcceptButton.setOnClickListener {
            viewModel.acceptStatement(networkEid, userEid)
        }

        lockoutStatementRetryButton.setOnClickListener {
            viewModel.loadStatement(networkEid)
        }

        // Inside apply, this is the resolved color int. The listener captures it and reapplies it
        // to the checkbox drawable on every toggle.
        getColorCompat(R.color.green_dark).apply {
            lockoutStatementCheckbox.setOnCheckedChangeListener { _, isChecked ->
                lockoutStatementCheckbox.setDrawableColorFilter(this)
                // The checked flag is sent to the view model as a read action and is not stored
                // here.
                viewModel.readStatement(isChecked)
            }
        }
    }

    /**
     * An existing instance given a new intent switches to the new network and user and reloads the
     * statement. The new intent is kept, so a recreated screen reads it in onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            setIntent(it)
            networkEid = it.getStringExtra(EXTRA_NETWORK_EID)
            userEid = it.getStringExtra(EXTRA_USER_EID)
            viewModel.loadStatement(networkEid)
        }
    }

    @Suppress("LongMethod")
    override fun onChanged(state: LockoutStatementState?) {
        // A null state is ignored, leaving the views as they were.
        if (state == null) return

        horizontalProgressBar.setVisible(state.isContentLoading)
        lockoutErrorGroup.setVisible(state.showErrorLayout)
        // The error and content groups are exclusive, so exactly one of them is visible.
        lockoutContentGroup.setVisible(state.showErrorLayout.not())

        // The error is read through get(state) and goes to ErrorHandler only when it is non-null.
        state.error.get(state)?.let { error ->
            ErrorHandler.handleError(this, error)
        }

        state.content?.let {
            // Each state with content reloads the web view from its url and labels the checkbox
            // with the statement name.
            lockoutStatementWebview.loadUrl(it.url)
            lockoutStatementCheckbox.text = it.name
        }

        lockoutStatementAcceptButton.apply {
            // Accept stays disabled while an accept request runs; otherwise the state's own flag
            // decides.
            isEnabled = if (state.isAcceptStatementLoading) false else state.isAcceptStatementButtonEnabled
        }

        lockoutStatementRetryButton.apply {
            // Retry can be used only while no statement load is running.
            isEnabled = state.isContentLoading.not()
        }

        // The screen closes only when closeActivity yields a value. With back disabled, this is
        // the only exit handled here.
        if (state.closeActivity.get(state) != null) finish()
    }

    /**
     * Back is swallowed, so the user cannot leave until a state closes the screen.
     */
    override fun onBackPressed() {
        // Do nothing to disable back button press
    }
}
