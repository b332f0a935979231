/*
 * A bottom sheet listing what can be done with one message. onCreate builds the view model, asks
 * it once per fresh creation to load options minus the hidden ones, and registers the unpin and
 * generic row delegates. onViewCreated renders each state, applying an option at once or opening a
 * confirmation dialog, with a date-hour picker for pin choices. applyOption packs the message eid,
 * the type string from the arguments, the option type and any picked date into ActionData for the
 * listener, then closes the sheet. setListener stores a plain field, so after recreation only a
 * host activity that is an ActionsListener is reached.
 */
package com.vallelix.ui.fragments.options.message

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.ui.view.DateHourPickerLayout
import com.vallelix.usecase.OptionType
import com.vallelix.util.argument
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.socrates.R
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

/**
 * The options the user has on one message. Options that need it are confirmed in a dialog first;
 * the chosen one goes to the listener (or a host activity that is one), then the sheet closes.
 */
class MessageOptionsFragment : BottomSheetDialogFragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private var messageEid: String by argument()
    private var messageType: String by argument()
    private var networkEid: String by argument()
    /**
     * Stored as enum ordinals so the list fits in an IntArray argument.
     */
    private var optionsToHide: IntArray by argument()

    /**
     * Wherever a listener is looked up, this takes precedence over the host activity.
     */
    private var listener: ActionsListener? = null
    private lateinit var viewModel: MessageOptionsViewModel
    private val adapter = DelegatableAdapter()

    fun setListener(listener: ActionsListener) {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[MessageOptionsViewModel::class.java]
        // Translate is offered only on a screen that shows the translation.
        val translates = (listener ?: activity as? ActionsListener)?.showsTranslation == true
        if (savedInstanceState == null) {
            // TRANSLATE's ordinal is appended unless translates is true, which also needs some
            // listener to exist; e.g. hidden [PIN] becomes [PIN, TRANSLATE] by ordinal.
            viewModel.loadData(messageEid, networkEid, if (translates) optionsToHide else optionsToHide + OptionType.TRANSLATE.ordinal)
        }
        // Only MessageOptionDelegate takes generic rows, since it rejects UNPIN; UNPIN rows also
        // route their configure button to onConfigurePinSelected.
        adapter.addDelegate(UnpinOptionDelegate(viewModel::onOptionSelected, viewModel::onConfigurePinSelected))
            .addDelegate(MessageOptionDelegate(viewModel::onOptionSelected))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            id = R.id.messageOptionsList
            layoutManager = LinearLayoutManager(context)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as RecyclerView).adapter = adapter
        // The options list is set on every emission, and each one-shot value that is present leads
        // to applying the option or showing a dialog.
        viewModel.observeUiState(viewLifecycleOwner) { state ->
            adapter.setItems(state.options)
            state.applyAction[state]?.let { applyOption(it, null) }
            state.confirmation[state]?.let(::confirm)
            state.pinConfirmation[state]?.let(::confirm)
        }
    }

    private fun confirm(confirmation: OptionConfirmation) {
        // The picker is preset to the current pin end, converted to the device's zone as a local
        // date-time.
        val picker = if (confirmation.withDatePicker) {
            DateHourPickerLayout(requireContext()).apply {
                updateTime(confirmation.option.pinnedUntil?.withZoneSameInstant(ZoneId.systemDefault())?.toLocalDateTime())
            }
        } else null
        AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setTitle(confirmation.title)
            .setMessage(confirmation.description)
            .setView(picker)
            .setPositiveButton(confirmation.button ?: getString(R.string.CONFIRM)) { _, _ -> applyOption(confirmation.option, picker?.chosenDateTime) }
            .setNegativeButton(R.string.ACTION_CANCEL, null)
            .show()
    }

    private fun applyOption(option: MessageOption, chosenDate: LocalDateTime?) {
        (listener ?: activity as? ActionsListener)
            ?.applyMessageAction(ActionsListener.ActionData(option.messageEid, messageType, option.optionType, chosenDate))
        // The sheet closes even when no listener was found.
        dismissAllowingStateLoss()
    }

    interface ActionsListener {
        fun applyMessageAction(actionData: ActionData)

        /** Whether this screen carries out Translate and shows the translation. */
        val showsTranslation: Boolean get() = false

        /** messageType: the legacy type name (MessageModel.Type.type); chosenDate: the pin end, if one was picked. */
        data class ActionData(val messageEid: String, val messageType: String, val optionType: OptionType, val chosenDate: LocalDateTime?)
    }

    companion object {
        @JvmField
        val TAG: String = MessageOptionsFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(messageEid: String, messageType: String, networkEid: String, optionsToHide: List<OptionType> = emptyList()) =
            MessageOptionsFragment().apply {
                this.messageEid = messageEid
                this.messageType = messageType
                this.networkEid = networkEid
                // An empty list hides nothing here, though onCreate may still add TRANSLATE.
                this.optionsToHide = optionsToHide.map { it.ordinal }.toIntArray()
            }
    }
}
