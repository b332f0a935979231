/*
 * Types for the message options screen: the actions the fragment sends, the results the view model
 * works with and the state it renders. MessageOption is one UI row and converts back to the
 * use-case model with toModel; OptionConfirmation wraps a row with its dialog texts.
 * MessageOptionState keeps the options list, which is redrawn on every emission, apart from three
 * one-shot fields that are read through the state they belong to.
 */
package com.vallelix.ui.fragments.options.message

import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.UserModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.usecase.MessageOptionModel
import com.vallelix.usecase.OptionType
import com.vallelix.viewmodel.rx.OneShot
import org.threeten.bp.ZonedDateTime

/** One row of the message options sheet. */
data class MessageOption(
    val optionType: OptionType,
    val messageType: MessageModel.Type,
    val messageEid: String,
    val text: String,
    val textSecondary: String?,
    val pinnedUntil: ZonedDateTime? = null
) {
    /**
     * Text and textSecondary are dropped; only the eid, the two types and the pin end go back to
     * the use case.
     */
    fun toModel() = MessageOptionModel(messageEid, optionType, messageType, pinnedUntil)
}

/** A dialog asking to confirm option; withDatePicker adds the pin-until picker, preset to pinnedUntil. */
data class OptionConfirmation(
    val option: MessageOption,
    val title: String?,
    val description: String?,
    val button: String?,
    val withDatePicker: Boolean = false
)

sealed class MessageOptionAction {
    /**
     * ignoringOptions holds the option types to leave out of the loaded list.
     */
    data class LoadData(val messageEid: String, val networkEid: String, val ignoringOptions: Set<OptionType>) : MessageOptionAction()
    data class CheckOption(val option: MessageOption) : MessageOptionAction()
    /**
     * The fragment wires onConfigurePinSelected to the configure button of the UNPIN row.
     */
    data class ConfigurePin(val option: MessageOption) : MessageOptionAction()
}

sealed class MessageOptionResult {
    data class LoadingSucceed(val messageOptionModels: List<MessageOptionModel>) : MessageOptionResult()
    /**
     * ApplyAction needs no dialog; each confirmation result below matches a mapper in
     * MessageOptionsUiMapper with its own texts.
     */
    data class ApplyAction(val option: MessageOptionModel) : MessageOptionResult()
    data class Confirmation(val option: MessageOptionModel) : MessageOptionResult()
    data class PinConfirmation(val option: MessageOptionModel) : MessageOptionResult()
    data class ConfigurePinConfirmation(val option: MessageOptionModel) : MessageOptionResult()
    data class RetractConfirmation(val option: MessageOptionModel) : MessageOptionResult()
    /**
     * Besides the option, this carries who pinned the current message and until when, for the
     * dialog text.
     */
    data class ReplacePinConfirmation(val option: MessageOptionModel, val updateToBeReplacedInfo: UpdateToBeReplacedInfo) : MessageOptionResult() {
        /** The message pinned now, which the new pin replaces. */
        data class UpdateToBeReplacedInfo(val pinnedUntil: ZonedDateTime?, val pinnerName: UserModel.Name?)
    }
}

/**
 * applyAction leads straight to the listener, while confirmation and pinConfirmation each open a
 * dialog first.
 */
data class MessageOptionState(
    val options: List<MessageOption>,
    val applyAction: OneShot<MessageOption>,
    val confirmation: OneShot<OptionConfirmation>,
    val pinConfirmation: OneShot<OptionConfirmation>
) : UiStateWithId by UiStateWithIdDelegate()
