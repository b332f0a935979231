/*
 * Lists events through a DelegatableAdapter fed by EventsListViewModel, showing the titles and
 * event tiles that make up the state's items. Two chip rows pick the period (upcoming or past) and
 * the answer filter. Each pick sets past or filter, then calls load again with the current pair.
 * Tile taps open the event detail, the recipients, the likers or the reminder dialog. Answers and
 * likes go to the view model, whose next state redraws the list.
 */
package com.vallelix.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.EventTileDelegate
import com.vallelix.controller.adapter.delegates.TitleDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.ui.activities.EventDetailActivity
import com.vallelix.ui.activities.RecipientListActivity
import com.vallelix.ui.activities.users.UserListActivity
import com.vallelix.ui.fragments.settings.eventreminders.eventremindersettings.EventReminderSettingsDialogFragment
import com.vallelix.ui.models.EventTileUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.events.EventsFilter
import com.vallelix.viewmodel.events.EventsListState
import com.vallelix.viewmodel.events.EventsListViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_events_list.*
import nl.vallelix.socrates.R

/**
 * More ▸ Events: the network's upcoming or past events under week headers, all of them or narrowed to the user's
 * answer or to the events the user created; a tap opens the event.
 */
class EventsListFragment : Fragment(R.layout.fragment_events_list), Observer<EventsListState> {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    private lateinit var viewModel: EventsListViewModel
    /**
     * Set from shared storage in onViewCreated; requireNotNull throws if no network is stored.
     */
    private lateinit var networkEid: String
    private val adapter = DelegatableAdapter()
    /**
     * past and filter belong to the fragment, not its view, so a recreated view builds its chips
     * checked as before and loads the same selection.
     */
    private var past = false
    private var filter = EventsFilter.ALL

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        networkEid = requireNotNull(sharedStorageUtils.networkEid)
        viewModel = ViewModelProvider(this, viewModelsFactory)[EventsListViewModel::class.java]
        val context = requireContext()
        adapter.addDelegate(TitleDelegate(context))
        // Plain, options and pinned taps all open the same event detail.
        adapter.addDelegate(
            EventTileDelegate(
                context,
                onMessageClicked = { openEvent(it.eid) },
                onMessageOptionsClicked = { openEvent(it.eid) },
                onPinnedMessageClicked = { openEvent(it.eid) },
                onAnswerClicked = { event, status -> viewModel.changeEventStatus(networkEid, event, status) },
                onRecipientsClicked = { startActivity(RecipientListActivity.getStartIntent(context, networkEid, it.eid)) },
                onLikeClicked = { viewModel.like(networkEid, it as EventTileUiModel) },
                onLikersClicked = { startActivity(UserListActivity.getLikersIntent(context, it.eid)) },
                onReminderClicked = {
                    EventReminderSettingsDialogFragment.newInstance(networkEid, it).show(childFragmentManager, EventReminderSettingsDialogFragment.TAG)
                }
            )
        )
        eventsRecyclerView.layoutManager = LinearLayoutManager(context)
        eventsRecyclerView.adapter = adapter
        NetworkColorUtils.setDefaultProgressBarColor(horizontalProgressBar)

        val strings = StringProvider(context)
        // Upcoming starts checked when past is false, and Past when it is true.
        addChip(eventsPeriodChipGroup, strings.upcomingEventFilter, !past) { past = false }
        addChip(eventsPeriodChipGroup, strings.pastEventsFilter, past) { past = true }
        // One chip per filter, in this map's order; the chip of the current filter starts checked.
        mapOf(
            EventsFilter.ALL to strings.allEventFilter,
            EventsFilter.ATTENDING to strings.attendingEventFilter,
            EventsFilter.MAYBE to strings.maybeEventFilter,
            EventsFilter.DECLINED to strings.declinedEventFilter,
            EventsFilter.NO_RESPONSE to strings.noResponseEventFilter,
            EventsFilter.CREATED_BY_ME to strings.createByMeEventFilter
        ).forEach { (option, label) -> addChip(eventsFilterChipGroup, label, option == filter) { filter = option } }

        // Observes with the view's lifecycle, so updates stop when the view is destroyed.
        viewModel.observeUiState(viewLifecycleOwner, this)
        load()
    }

    private fun addChip(group: ChipGroup, label: String, checked: Boolean, onPicked: () -> Unit) {
        group.addView(Chip(requireContext()).apply {
            text = label
            isCheckable = true
            isChecked = checked
            setOnClickListener {
                // The choice is stored before load runs, because load reads past and filter.
                onPicked()
                load()
            }
        })
    }

    private fun load() = viewModel.load(networkEid, past, filter)

    private fun openEvent(eid: String) = startActivity(EventDetailActivity.getIntent(requireContext(), networkEid, eid, false))

    override fun onChanged(state: EventsListState?) {
        state ?: return
        horizontalProgressBar.setVisible(state.isLoading)
        adapter.setItems(state.items)
        // The empty text shows only when a finished load returned no items, never while loading.
        eventsEmptyTextView.setVisible(state.items.isEmpty() && !state.isLoading)
        // Any error the state yields through get goes to ErrorHandler.
        state.error.get(state)?.let { ErrorHandler.handleError(activity, it) }
    }
}
