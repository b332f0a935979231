/*
 * Turns message-option actions into results on the IO scheduler. Each action kind goes to its own
 * transformer. One loads the option list, one decides whether a chosen option needs a confirmation
 * or can be applied at once, and one builds a pin-configuration confirmation from the stored
 * message. All three share one upstream, and their results are merged into a single stream for the
 * view model to reduce.
 */
package com.vallelix.ui.fragments.options.message

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.HasPinModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.usecase.GetMessageOptionsUseCase
import com.vallelix.usecase.GetPinnedMessageUseCase
import com.vallelix.usecase.MessageOptionModel
import com.vallelix.usecase.OptionType
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class MessageOptionsInteractor @Inject constructor(
    @IoScheduler val ioScheduler: Scheduler,
    val getMessageOptionsUseCase: GetMessageOptionsUseCase,
    private val getPinnedMessageUseCase: GetPinnedMessageUseCase,
    val messageRepository: MessageRepository
) : Interactor<MessageOptionAction, MessageOptionResult> {

    /**
     * Each LoadData emits at most one LoadingSucceed, and an empty Maybe from the use case emits
     * nothing. flatMapMaybe lets several loads run at once, so their results can arrive in a
     * different order from the actions.
     */
    val loadMessageOptionsProcessor = ObservableTransformer<MessageOptionAction.LoadData, MessageOptionResult> { actions ->
        actions.flatMapMaybe { action ->
            getMessageOptionsUseCase.execute(action.messageEid, action.networkEid, action.ignoringOptions)
                .map {
                    // The cast widens the element type so that map yields
                    // Maybe<MessageOptionResult>, which the transformer's output type requires.
                    MessageOptionResult.LoadingSucceed(it) as MessageOptionResult
                }
        }
    }

    val checkOptionProcessor = ObservableTransformer<MessageOptionAction.CheckOption, MessageOptionResult> { actions ->
        actions.map { action ->
            when (action.option.optionType) {
                // Deleting, cancelling an event and unpinning always ask for a plain confirmation
                // before anything is applied.
                OptionType.DELETE, OptionType.CANCEL_EVENT, OptionType.UNPIN -> {
                    MessageOptionResult.Confirmation(action.option.toModel())
                }
                // PIN runs a blocking lookup of the currently pinned message inside map, on the IO
                // thread chosen in actionProcessor.
                OptionType.PIN -> checkPinnedMessage(action.option)
                OptionType.EDIT -> {
                    // Editing a poll asks for confirmation first. Editing any other message type
                    // is applied at once.
                    if (action.option.messageType == MessageModel.Type.POLL)
                        MessageOptionResult.Confirmation(action.option.toModel())
                    else
                        MessageOptionResult.ApplyAction(action.option.toModel())
                }
                // Un-voting gets its own result type, which the view model maps through
                // retractVoteMapper instead of confirmationMapper.
                OptionType.UN_VOTE -> MessageOptionResult.RetractConfirmation(action.option.toModel())
                else -> MessageOptionResult.ApplyAction(action.option.toModel())
            }
        }
    }

    /**
     * The stored message is read only once, since firstElement takes its current value. filterSome
     * drops an absent message and ofType drops one without pin data, and in both cases no result
     * is emitted.
     */
    val configurePinProcessor = ObservableTransformer<MessageOptionAction.ConfigurePin, MessageOptionResult> { actions ->
        actions.flatMapMaybe { action ->
            messageRepository.observeByEid(action.option.messageEid)
                .firstElement()
                .filterSome()
                .ofType(HasPinModel::class.java)
                .map { message ->
                    val option = MessageOptionModel(
                        message.eid,
                        OptionType.PIN,
                        action.option.messageType,
                        message.pinnedUntil
                    )
                    // The option's eid and pinnedUntil come from the stored message, not from the
                    // selected option. Only the message type is taken from the action.
                    MessageOptionResult.ConfigurePinConfirmation(option)
                }
        }
    }

    /**
     * publish shares one upstream subscription among the three ofType branches, so each action
     * reaches only the branch for its type. An action of any other type yields no result.
     */
    override fun actionProcessor(): ObservableTransformer<in MessageOptionAction, out MessageOptionResult> {
        return ObservableTransformer { upstream ->
            upstream.observeOn(ioScheduler)
                .publish { shared ->
                    Observable.merge(
                        listOf(
                            shared.ofType(MessageOptionAction.LoadData::class.java).compose(loadMessageOptionsProcessor),
                            shared.ofType(MessageOptionAction.CheckOption::class.java).compose(checkOptionProcessor),
                            shared.ofType(MessageOptionAction.ConfigurePin::class.java).compose(configurePinProcessor)
                        )
                    )
                }
        }
    }

    // Blocks until the currently pinned message is known; a pinned message leads to a replace confirmation.
    private fun checkPinnedMessage(option: MessageOption): MessageOptionResult {
        // Only the first emission is used, so a pin change after it does not affect this check.
        return getPinnedMessageUseCase.execute()
            .map { message ->
                message.toNullable().let {
                    when (it) {
                        null -> MessageOptionResult.PinConfirmation(option.toModel())
                        else -> {
                            // A pinned message that is not a HasPinModel still gives a replace
                            // confirmation, with a null pinnedUntil and a null pinner name.
                            val pinnedMessage = it as? HasPinModel
                            val pinnedUntil = pinnedMessage?.pinnedUntil
                            val pinner = pinnedMessage?.pinner
                            MessageOptionResult.ReplacePinConfirmation(
                                option.toModel(),
                                MessageOptionResult.ReplacePinConfirmation.UpdateToBeReplacedInfo(
                                    pinnedUntil = pinnedUntil,
                                    pinnerName = pinner?.name
                                )
                            )
                        }
                    }
                }
            }.blockingFirst()
    }
}
