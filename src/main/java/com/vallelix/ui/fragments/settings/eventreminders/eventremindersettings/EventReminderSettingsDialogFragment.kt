/*
 * A dialog for the reminders of one event, created through newInstance with the network and event
 * eids stored as fragment arguments. It gets its view model from the injected factory and asks it
 * to load once. It binds a ReminderAdapter whose checkbox taps go to select, and the set button
 * calls save. Each new state refreshes the cells and hands a pending error to ErrorHandler. A
 * pending saved value makes it notify a listener and dismiss.
 */
package com.vallelix.ui.fragments.settings.eventreminders.eventremindersettings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.error.ErrorHandler
import com.vallelix.ui.fragments.settings.eventreminders.ReminderAdapter
import com.vallelix.util.argument
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.socrates.R

/** Picks the reminders of one event; on a successful save the listener gets a message to show. */
class EventReminderSettingsDialogFragment : DialogFragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Backed by the fragment's arguments through argument(), so both eids survive recreation.
     * newInstance sets them.
     */
    private var networkEid: String by argument()
    private var eventEid: String by argument()
    /**
     * A plain field, so it is null again after the system recreates the dialog. The saved branch
     * then falls back to the parent fragment or the activity, if either implements Listener.
     */
    private var listener: Listener? = null
    private lateinit var viewModel: EventReminderSettingsViewModel

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        // Injection comes before super.onAttach, so viewModelFactory is set by the time onCreate
        // uses it.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this dialog, so it and its state outlive configuration
        // changes.
        viewModel = ViewModelProvider(this, viewModelFactory)[EventReminderSettingsViewModel::class.java]
        // Loads only on first creation. After a restore, the kept view model already holds its
        // cells, and a second load would post Subscribe again.
        if (savedInstanceState == null) viewModel.load(networkEid, eventEid)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_event_reminder_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Selections are keyed by the event eid only; the network eid is needed just for save.
        val adapter = ReminderAdapter { minutes, selected -> viewModel.select(eventEid, minutes, selected) }
        view.findViewById<RecyclerView>(R.id.recyclerViewReminderSettings).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        view.findViewById<View>(R.id.reminderSettingsDismissButton).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.reminderSettingsSetButton).setOnClickListener { viewModel.save(networkEid, eventEid) }
        viewModel.observeUiState(viewLifecycleOwner) { state ->
            adapter.cells = state.cells
            // error and saved are OneShots read with the current state as key. A non-null error
            // goes to ErrorHandler with the hosting activity.
            state.error[state]?.let { ErrorHandler.handleError(activity, it) }
            // On a successful save, the listener from setListener is used first, then the parent
            // fragment, then the activity. If none of them implements Listener, the message is
            // dropped but the dialog still closes.
            state.saved[state]?.let {
                (listener ?: parentFragment as? Listener ?: activity as? Listener)
                    ?.onEventReminderSetSuccess(getString(R.string.EVENT_REMINDER_SET_SUCCESS))
                dismiss()
            }
        }
    }

    interface Listener {
        fun onEventReminderSetSuccess(message: String)
    }

    companion object {
        @JvmField
        val TAG: String = EventReminderSettingsDialogFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(networkEid: String, eventEid: String) = EventReminderSettingsDialogFragment().apply {
            this.networkEid = networkEid
            this.eventEid = eventEid
        }
    }
}
