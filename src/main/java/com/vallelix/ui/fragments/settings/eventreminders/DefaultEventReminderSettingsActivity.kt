/*
 * Shows the network's default event reminder choices as a list of check boxes. It needs the
 * network eid extra set by newIntent, renders the view model's cells through ReminderAdapter, and
 * forwards each toggle with the network eid to select. Errors in the state go to ErrorHandler, and
 * data is loaded only on first creation, since the view model keeps its state across recreation.
 */
package com.vallelix.ui.fragments.settings.eventreminders

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.error.ErrorHandler
import com.vallelix.ui.fragments.settings.eventreminders.defaulteventremindersettings.DefaultEventReminderSettingsViewModel
import com.vallelix.util.NetworkColorUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.socrates.R

/** Settings ▸ event reminders: the reminders that new events get by default. */
class DefaultEventReminderSettingsActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun onCreate(savedInstanceState: Bundle?) {
        // viewModelFactory must be injected before it is used below.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default_event_reminder_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.EVENT_REMINDER_DEFAULT_SETTINGS)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
        // The navigation button finishes this activity instead of navigating up to a parent.
        toolbar.setNavigationOnClickListener { finish() }

        // requireNotNull throws IllegalArgumentException when the activity is started without this
        // extra.
        val networkEid = requireNotNull(intent.getStringExtra(NETWORK_EID))
        val viewModel = ViewModelProvider(this, viewModelFactory)[DefaultEventReminderSettingsViewModel::class.java]
        // The adapter reports minutes and the new checked state; the network eid is added here.
        val adapter = ReminderAdapter { minutes, selected -> viewModel.select(networkEid, minutes, selected) }
        findViewById<RecyclerView>(R.id.remindersRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // Cells are replaced on every state, and the error is handled through the state it came
        // with.
        viewModel.observeUiState(this) { state ->
            adapter.cells = state.cells
            state.error[state]?.let { ErrorHandler.handleError(this, it) }
        }
        if (savedInstanceState == null) viewModel.load(networkEid)
    }

    companion object {
        private const val NETWORK_EID = "NETWORK_EID"

        @JvmStatic
        fun newIntent(context: Context, networkEid: String): Intent =
            Intent(context, DefaultEventReminderSettingsActivity::class.java).putExtra(NETWORK_EID, networkEid)
    }
}
