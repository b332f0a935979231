/*
 * Shows and edits two privacy switches, for sharing email and for sharing usage data, for the
 * network whose eid arrives as an intent extra. onCreate sets up the toolbar, gets the view model,
 * registers this activity as the observer of its UI state and asks it to load settings. onChanged
 * renders each state onto the progress bar, switches and usage-data row. Each toggle a user makes
 * goes back to the view model through the two listener fields. Rendering sets the switches through
 * setCheckedSilently, passing those same listeners.
 */
package com.vallelix.ui.activities.settings.privacy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setCheckedSilently
import com.vallelix.extensions.setVisible
import com.vallelix.ui.state.UiStateRender
import com.vallelix.util.NetworkColorUtils
import com.vallelix.viewmodel.privacy.PrivacySettingsState
import com.vallelix.viewmodel.privacy.PrivacySettingsViewModel
import dagger.android.AndroidInjection
import kotlinx.android.synthetic.main.activity_privacy_settings.*
import nl.vallelix.socrates.R
import javax.inject.Inject

class PrivacySettingsActivity : AppCompatActivity(), UiStateRender<PrivacySettingsState>, Observer<PrivacySettingsState> {

    companion object {
        private const val NETWORK_EID = "NETWORK_EID"

        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String): Intent {
            return Intent(context, PrivacySettingsActivity::class.java).putExtra(NETWORK_EID, networkEid)
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var viewModel: PrivacySettingsViewModel

    private lateinit var networkEid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_settings)
        AndroidInjection.inject(this)

        horizontalProgressBar.let { NetworkColorUtils.setDefaultProgressBarColor(it) }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The !! throws if the activity was started without the extra, which getStartIntent always
        // puts.
        networkEid = intent.getStringExtra(NETWORK_EID)!!

        viewModel = ViewModelProvider(this, viewModelFactory).get(PrivacySettingsViewModel::class.java)
        viewModel.observeUiState(this, this)
        // Settings load only on a fresh start; after recreation the view model keeps its state and
        // the re-registered observer gets it again.
        if (savedInstanceState == null) {
            viewModel.loadSettings(networkEid)
        }

        shareEmailSwitch.setOnCheckedChangeListener(showEmailListener)
        shareUsageDataSwitch.setOnCheckedChangeListener(shareUsageDataListener)
    }

    override fun onChanged(state: PrivacySettingsState?) {
        state ?: return

        horizontalProgressBar.setVisible(state.isLoading)
        // A status of UNKNOWN disables the switch, so it can't be toggled before the real value is
        // known.
        shareEmailSwitch.isEnabled = state.shareEmailStatus != PrivacySettingsState.CheckedStatus.UNKNOWN
        shareEmailSwitch.setCheckedSilently(state.shareEmailStatus == PrivacySettingsState.CheckedStatus.CHECKED, showEmailListener)
        shareUsageDataLinearLayout.setVisible(state.showShareUsageData)
        shareUsageDataSwitch.isEnabled = state.shareUsageDataStatus != PrivacySettingsState.CheckedStatus.UNKNOWN
        shareUsageDataSwitch.setCheckedSilently(state.shareUsageDataStatus == PrivacySettingsState.CheckedStatus.CHECKED, shareUsageDataListener)

        // Any error that error.get returns for this state is passed to ErrorHandler.
        state.error.get(state)?.let { ErrorHandler.handleError(this, it) }
    }

    /**
     * These fields are built with the activity, before onCreate, but the lambdas read viewModel
     * and networkEid only when a switch changes, so they work only after onCreate has assigned
     * both.
     */
    private val showEmailListener =
            CompoundButton.OnCheckedChangeListener { _, isChecked -> viewModel.updateShareEmail(networkEid, isChecked) }

    private val shareUsageDataListener =
            CompoundButton.OnCheckedChangeListener { _, isChecked -> viewModel.updateShareUsageData(networkEid, isChecked) }

}
