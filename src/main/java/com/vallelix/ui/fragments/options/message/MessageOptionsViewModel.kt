/*
 * Holds the message-options screen state and reduces interactor results into it on a single-thread
 * scheduler. A load result replaces the option list. Actions and dialogs are wrapped in OneShot so
 * that each is consumed once. The public methods only post actions, and the results come back
 * asynchronously through the interactor.
 */
package com.vallelix.ui.fragments.options.message

import com.vallelix.dagger.SingleThreadScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.usecase.MessageOptionModel
import com.vallelix.usecase.OptionType
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class MessageOptionsViewModel @Inject constructor(
    interactor: MessageOptionsInteractor,
    private val messageOptionsUiMapper: MessageOptionsUiMapper,
    @UiScheduler uiScheduler: Scheduler,
    @SingleThreadScheduler reduceScheduler: Scheduler
) : RxViewModel<MessageOptionAction, MessageOptionResult, MessageOptionState>(interactor, uiScheduler, reduceScheduler) {
    /**
     * The screen starts with no options and all one-shot events empty until the first result
     * arrives.
     */
    override fun getDefaultState() = MessageOptionState(
        options = emptyList(),
        applyAction = OneShot.empty(),
        confirmation = OneShot.empty(),
        pinConfirmation = OneShot.empty()
    )

    override fun stateReducer(): (MessageOptionState, MessageOptionResult) -> MessageOptionState {
        // Each result replaces a single field. All three pin results write pinConfirmation, so a
        // newer one overwrites an older one not yet consumed. Confirmation and RetractConfirmation
        // share the confirmation field in the same way.
        return { state, action ->
            when (action) {
                is MessageOptionResult.LoadingSucceed -> state.copy(options = action.messageOptionModels.map { messageOptionsUiMapper.messageOptionMapper(it) })
                is MessageOptionResult.ApplyAction -> state.copy(applyAction = OneShot(messageOptionsUiMapper.messageOptionMapper(action.option)))
                is MessageOptionResult.Confirmation -> state.copy(confirmation = OneShot(messageOptionsUiMapper.confirmationMapper(action.option)))
                is MessageOptionResult.ReplacePinConfirmation -> state.copy(pinConfirmation = OneShot(messageOptionsUiMapper.replacePinConfirmationMapper(action.option, action.updateToBeReplacedInfo)))
                is MessageOptionResult.PinConfirmation -> state.copy(pinConfirmation = OneShot(messageOptionsUiMapper.confirmationMapper(action.option)))
                is MessageOptionResult.ConfigurePinConfirmation -> state.copy(pinConfirmation = OneShot(messageOptionsUiMapper.configurePinConfirmationMapper(action.option)))
                is MessageOptionResult.RetractConfirmation -> state.copy(confirmation = OneShot(messageOptionsUiMapper.retractVoteMapper(action.option)))
            }
        }
    }

    /**
     * Each ignoringOptions entry is an ordinal into OptionType.values(), so 0 is the first
     * declared type. An out-of-range index throws, and duplicates collapse in the set. The empty
     * default ignores nothing.
     */
    fun loadData(messageEid: String, networkEid: String, ignoringOptions: IntArray = IntArray(0)) {
        val option = ignoringOptions.map { OptionType.values()[it] }.toSet()
        postAction(MessageOptionAction.LoadData(messageEid, networkEid, option))
    }

    fun onOptionSelected(messageOption: MessageOption) {
        postAction(MessageOptionAction.CheckOption(messageOption))
    }

    /**
     * Unlike onOptionSelected, this skips the pinned-message check and goes straight to the
     * configure-pin confirmation built from the stored message.
     */
    fun onConfigurePinSelected(messageOption: MessageOption) {
        postAction(MessageOptionAction.ConfigurePin(messageOption))
    }
}
