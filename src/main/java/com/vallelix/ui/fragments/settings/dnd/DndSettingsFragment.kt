/*
 * Shows and edits the do-not-disturb settings of one network, whose id comes from the fragment
 * arguments, through a DndViewModel that is shared at activity scope. The ViewModel pushes a
 * BannerUiState, which fills two checkboxes and the start and end time labels. It also pushes
 * one-off DndEvents, which open a time picker, show a snackbar or pass an error on. User input
 * flows back to the ViewModel: checkbox changes and picked times are sent as status or schedule
 * updates. The schedule that is sent is parsed back from the text shown in the time labels, so
 * those labels must always hold the current formatted times.
 */
package com.vallelix.ui.fragments.settings.dnd

import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.format
import com.vallelix.extensions.formatTime
import com.vallelix.extensions.toLocalTime
import com.vallelix.extensions.ViewUtils
import com.vallelix.model.Dnd
import com.vallelix.ui.activities.settings.notification.TitleListener
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.fragments.settings.notification.DataLoadingListener
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.util.NetworkColors

import dagger.android.support.AndroidSupportInjection

import javax.inject.Inject

import nl.vallelix.vallelix.R
import nl.vallelix.socrates.R as SocratesR

import org.threeten.bp.LocalTime

class DndSettingsFragment :
    Fragment(),
    CompoundButton.OnCheckedChangeListener,
    SwipeRefreshLayout.OnRefreshListener {

    private var dataLoadingListener: DataLoadingListener? = null
    private lateinit var dndViewModel: DndViewModel
    private var titleListener: TitleListener? = null
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Injection runs before super.onAttach so that viewModelFactory is set before
     * onActivityCreated uses it. A host that does not implement either listener interface leaves
     * that listener null, and every call on it is then skipped.
     */
    override fun onAttach(anchor: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(anchor)

        dataLoadingListener = anchor as? DataLoadingListener
        titleListener = anchor as? TitleListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(SocratesR.layout.fragment_settings_dnd, viewGroup, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        val bgColorFilter = NetworkColors.getInstance().toolbarBgColor
        ViewUtils.setDrawableColorFilter(
            requireView().findViewById<CheckBox>(R.id.dndSettingsDndCheckbox),
            bgColorFilter,
        )
        ViewUtils.setDrawableColorFilter(
            requireView().findViewById<CheckBox>(R.id.dndScheduledCheckbox),
            bgColorFilter,
        )
        titleListener?.updateTitle(getString(SocratesR.string.SETTINGS_NOTIFICATIONS_ITEM_DND_TITLE))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoping to the activity means every caller that asks with the same activity and factory
        // gets the same DndViewModel, and dndViewModel.dnd stays with it.
        dndViewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(DndViewModel::class.java)

        // Arguments without the "NETWORK_EID" key make this throw. newInstance writes that exact
        // key, so it is the expected way to create this fragment.
        arguments?.getString("NETWORK_EID")?.let { networkEid ->
            dndViewModel.init(networkEid)
            dndViewModel.requestLocalDnd()
            dndViewModel.observeUiState(viewLifecycleOwner, dndUiObserver)
            dndViewModel.observeEvents(viewLifecycleOwner, dndEventObserver)
            // The ViewModel observes the fragment lifecycle, not the view lifecycle, and onDetach
            // removes it again.
            lifecycle.addObserver(dndViewModel)
        } ?: throw Exception("network eid cannot be null")
    }

    override fun onDetach() {
        lifecycle.removeObserver(dndViewModel)
        titleListener = null
        dataLoadingListener = null
        super.onDetach()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // The listeners are attached only after super has restored the saved checkbox states, so
        // that restore does not reach onCheckedChanged or send anything to the ViewModel.
        requireView().findViewById<CheckBox>(R.id.dndSettingsDndCheckbox)
            .setOnCheckedChangeListener(this)
        requireView().findViewById<CheckBox>(R.id.dndScheduledCheckbox)
            .setOnCheckedChangeListener(this)
        requireView()
            .findViewById<LinearLayout>(R.id.dndSettingsStartTimeContainer)
            .setOnClickListener {
                dndViewModel.onStartTimeClicked()
            }
        requireView()
            .findViewById<LinearLayout>(R.id.dndSettingsEndTimeContainer)
            .setOnClickListener {
                dndViewModel.onEndTimeClicked()
            }
    }

    override fun onRefresh() {
        dndViewModel.requestRemoteDnd()
    }

    /**
     * Other BannerUiState kinds, and a DndUiState whose dnd is null, leave the screen unchanged.
     */
    private val dndUiObserver = Observer<BannerUiState> { uiState ->
        when (uiState) {
            is BannerUiState.DndUiState -> uiState.dnd?.let(::fillContent)
            else -> {
            }
        }
    }

    private fun fillContent(dnd: Dnd) {
        setCheckboxSilently(requireView().findViewById(R.id.dndSettingsDndCheckbox), dnd.dndEnabled)
        val isScheduleEnabled = dnd.scheduleEnabled
        setCheckboxSilently(requireView().findViewById(R.id.dndScheduledCheckbox), isScheduleEnabled)
        // INVISIBLE hides the time rows but keeps their layout space.
        requireView().findViewById<LinearLayout>(R.id.dndSettingsScheduledTimeContainer).visibility =
            if (isScheduleEnabled) View.VISIBLE else View.INVISIBLE

        // The device 12/24-hour setting picks the label format, and sendScheduleDates parses the
        // labels with the same setting.
        val fmt24 = DateFormat.is24HourFormat(requireContext())

        requireView().findViewById<TextView>(R.id.dndSettingsStartTimeTextView).text =
            dnd.start.format(fmt24)

        requireView().findViewById<TextView>(R.id.dndSettingsEndTimeTextView).text =
            dnd.end.format(fmt24)

        // The loading listener is told on every state that fills the content, not only on the
        // first.
        dataLoadingListener?.onDataLoaded()
    }

    private val dndEventObserver = EventObserver<DndEvents> { event ->
        when (event) {
            is DndEvents.Info -> showSnackbar(event.text)
            is DndEvents.Error -> ErrorHandler.handleError(activity, event.error)
            is DndEvents.TimePickerStartTime -> showTimePickerForStart(event.dnd)
            is DndEvents.TimePickerEndTime -> showTimePickerForEnd(event.dnd)
        }
    }

    private fun showSnackbar(text: String) {
        // The snackbar is anchored to the window's content view. Nothing is shown if the fragment
        // has no view at that moment.
        view?.rootView?.findViewById<View>(android.R.id.content)?.let {
            Snackbar.make(it, text, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * The listener is removed for the duration of the set, so that showing state pushed by the
     * ViewModel does not fire onCheckedChanged and send the same value straight back.
     */
    private fun setCheckboxSilently(checkbox: CheckBox, isChecked: Boolean) {
        checkbox.setOnCheckedChangeListener(null)
        checkbox.isChecked = isChecked
        checkbox.setOnCheckedChangeListener(this)

        val bgColorFilter = NetworkColors.getInstance().toolbarBgColor
        ViewUtils.setDrawableColorFilter(
            checkbox,
            bgColorFilter,
        )
    }

    /**
     * Turning the schedule on or off resends the currently displayed start and end times together
     * with the new flag. Toggling do-not-disturb itself sends only the status and the 24-hour
     * flag. In both cases the color filter is applied again afterwards.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        when (compoundButton.id) {
            SocratesR.id.dndScheduledCheckbox -> sendScheduleDates(isChecked)
            SocratesR.id.dndSettingsDndCheckbox -> dndViewModel.setDndStatus(
                isChecked,
                DateFormat.is24HourFormat(
                    requireContext(),
                ),
            )
        }

        ViewUtils.setDrawableColorFilter(
            compoundButton,
            NetworkColors.getInstance().toolbarBgColor,
        )
    }

    private fun showTimePickerForStart(dnd: Dnd) {
        showTimePicker(
            requireView().findViewById(R.id.dndSettingsStartTimeTextView),
            dnd.start.hour,
            dnd.start.minute,
        )
    }

    private fun showTimePickerForEnd(dnd: Dnd) {
        showTimePicker(
            requireView().findViewById(R.id.dndSettingsEndTimeTextView),
            dnd.end.hour,
            dnd.end.minute,
        )
    }

    /**
     * A null hour or minute opens the picker at 0, that is 00:00. The picker uses the same
     * 12/24-hour mode as the labels.
     */
    private fun showTimePicker(timeTextView: TextView, hour: Int?, minute: Int?) {
        val timeDialog = TimePickerDialog(
            context,
            SocratesR.style.DatePickerTheme,
            { _, h, m -> onTimeSet(timeTextView, h, m) },
            hour ?: 0,
            minute ?: 0,
            DateFormat.is24HourFormat(
                requireContext(),
            ),
        )
        timeDialog.show()
    }

    /**
     * The label must be updated before sendScheduleDates runs, because that method reads the new
     * time back from the label text. Picking a time always sends the schedule as enabled.
     */
    private fun onTimeSet(view: TextView, hour: Int, minute: Int) {
        val chosenTime = LocalTime.of(hour, minute)
        view.text = formatTime(
            getCorrectedTime(view, chosenTime),
            DateFormat.is24HourFormat(
                requireContext(),
            ),
        )
        sendScheduleDates(true)
    }

    // Keeps the start and end of the schedule from being the same time
    private fun getCorrectedTime(timeTextView: TextView, chosenTime: LocalTime): LocalTime {
        // Views are matched by reference to know which end of the schedule was picked. The check
        // compares against the ViewModel's stored dnd, not the other label. For example, with end
        // 22:00, picking start 22:00 gives 21:59, and with start 07:00, picking end 07:00 gives
        // 07:01. LocalTime wraps around, so a start of 00:00 against an end of 00:00 becomes
        // 23:59.
        if (timeTextView == requireView().findViewById<TextView>(R.id.dndSettingsStartTimeTextView)) {
            if (chosenTime == dndViewModel.dnd.end) {
                return chosenTime.minusMinutes(1)
            }
        }
        if (timeTextView == requireView().findViewById<TextView>(R.id.dndSettingsEndTimeTextView)) {
            if (chosenTime == dndViewModel.dnd.start) {
                return chosenTime.plusMinutes(1)
            }
        }
        return chosenTime
    }

    /**
     * Both times are always taken from the label text, so a time that was never shown in the
     * labels cannot be sent.
     */
    private fun sendScheduleDates(isChecked: Boolean) {
        val fmt24 = DateFormat.is24HourFormat(requireContext())

        val startTimeText = requireView()
            .findViewById<TextView>(R.id.dndSettingsStartTimeTextView)
            .text
            .toString()
        val endTimeText = requireView()
            .findViewById<TextView>(R.id.dndSettingsEndTimeTextView)
            .text
            .toString()

        dndViewModel.setDndSchedule(
            isChecked,
            startTimeText.toLocalTime(fmt24),
            endTimeText.toLocalTime(fmt24),
        )
    }

    companion object {

        /**
         * This is the only place that writes the "NETWORK_EID" argument that onActivityCreated
         * requires.
         */
        @JvmStatic
        fun newInstance(networkEid: String): DndSettingsFragment {
            return DndSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString("NETWORK_EID", networkEid)
                }
            }
        }
    }
}
