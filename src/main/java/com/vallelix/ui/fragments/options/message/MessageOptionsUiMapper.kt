/*
 * Builds option rows and confirmation dialogs from use-case option models, with texts from
 * MessageOptionsStringProvider. Each confirmation wraps the row built by messageOptionMapper, so
 * the dialog's option carries the same eid, types and pin end as the row. The variants differ in
 * their texts and in whether the pin date picker is shown.
 */
package com.vallelix.ui.fragments.options.message

import com.vallelix.usecase.MessageOptionModel
import com.vallelix.usecase.OptionType
import javax.inject.Inject

class MessageOptionsUiMapper @Inject constructor(private val strings: MessageOptionsStringProvider) {

    fun messageOptionMapper(model: MessageOptionModel) = MessageOption(
        optionType = model.type,
        messageType = model.messageType,
        messageEid = model.messageEid,
        text = strings.getString(model.messageType, model.type).orEmpty(),
        textSecondary = if (model.type == OptionType.UNPIN) strings.getStringForUnpin(model.pinnedUntilDate) else null,
        pinnedUntil = model.pinnedUntilDate
    )

    /**
     * The picker appears only for PIN; the other options get a plain confirm dialog.
     */
    fun confirmationMapper(model: MessageOptionModel) = OptionConfirmation(
        messageOptionMapper(model),
        strings.getConfirmationTitle(model.type, model.messageType),
        strings.getConfirmationDescription(model.type, model.messageType),
        strings.getConfirmationButton(model.type),
        withDatePicker = model.type == OptionType.PIN
    )

    /**
     * Replacing a pin always shows the picker, so the new pin gets an end date too.
     */
    fun replacePinConfirmationMapper(
        model: MessageOptionModel,
        info: MessageOptionResult.ReplacePinConfirmation.UpdateToBeReplacedInfo
    ) = OptionConfirmation(
        messageOptionMapper(model),
        strings.getReplacePinTitle(),
        strings.getReplacePinDescription(info),
        strings.getReplacePinConfirmationButton(),
        withDatePicker = true
    )

    /**
     * Configuring a pin always shows the picker, preset to the current pin end.
     */
    fun configurePinConfirmationMapper(model: MessageOptionModel) = OptionConfirmation(
        messageOptionMapper(model),
        strings.getConfigurePinTitle(),
        strings.getConfigurePinDescription(),
        strings.getConfigurePinButton(),
        withDatePicker = true
    )

    /**
     * No picker; a null button text makes the fragment use its CONFIRM label.
     */
    fun retractVoteMapper(model: MessageOptionModel) = OptionConfirmation(
        messageOptionMapper(model),
        strings.getRetractConfirmTitle(),
        strings.getRetractConfirmBody(),
        strings.getRetractPositiveButton()
    )
}
