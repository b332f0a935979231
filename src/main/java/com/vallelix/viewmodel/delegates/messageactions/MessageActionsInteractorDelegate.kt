/*
 * Turns the message-detail screen's user actions into a stream of results by handing each action
 * to the use case or repository that carries it out. `actionProcessor` moves incoming actions onto
 * the IO scheduler and shares them once, then routes each action type to its own private
 * transformer and merges their outputs. Most transformers wrap a `Completable` through
 * `asProcessor`, so a successful call emits nothing and a failure emits a single
 * `MessageDetailResult.Error`. Pinning reports its outcome as `PinFinished`, while delete,
 * recipients and edit can emit `Navigation` results for the screen to act on.
 */
package com.vallelix.viewmodel.delegates.messageactions

import javax.inject.Inject
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.HasRecipientsModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.RecipientModel
import com.vallelix.model.domain.UserModel
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.usecase.AllowCommentsForMessageUseCaseRx
import com.vallelix.usecase.DeleteMessageUseCaseRx
import com.vallelix.usecase.DownloadFileRxUseCase
import com.vallelix.usecase.LikeMessageUseCaseRx
import com.vallelix.usecase.LockMessageUseCaseRx
import com.vallelix.usecase.PinMessageUseCase
import com.vallelix.usecase.SubscribeToMessageUseCaseRx
import com.vallelix.usecase.TranslateMessageUseCase
import com.vallelix.usecase.UnpinMessageUseCase
import com.vallelix.viewmodel.rx.InteractorDelegate
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

/**
 * Every dependency is injected, and `ioScheduler` is the only scheduler used for the background
 * work done here.
 */
class MessageActionsInteractorDelegate @Inject constructor(
    private val downloadFileUseCase: DownloadFileRxUseCase,
    private val messageRepository: MessageRepository,
    private val pinMessageUseCase: PinMessageUseCase,
    private val unpinMessageUseCase: UnpinMessageUseCase,
    private val lockMessageUseCaseRx: LockMessageUseCaseRx,
    private val likeMessageUseCase: LikeMessageUseCaseRx,
    private val allowCommentsForMessageUseCase: AllowCommentsForMessageUseCaseRx,
    private val subscribeToMessageUseCase: SubscribeToMessageUseCaseRx,
    private val deleteMessageUseCaseRx: DeleteMessageUseCaseRx,
    private val translateMessageUseCase: TranslateMessageUseCase,
    private val messageTranslationRepository: MessageTranslationRepository,
    @param:IoScheduler
    private val ioScheduler: Scheduler
) : InteractorDelegate<MessageDetailAction, MessageDetailResult> {

    /**
     * `publish` subscribes to the upstream action stream once and lets every `ofType` branch read
     * the same emissions. An action whose type is not listed here matches no branch and produces
     * no result. Because each branch turns failures into result items, one failing call does not
     * end the merged stream.
     */
    override fun actionProcessor(): ObservableTransformer<in MessageDetailAction, out MessageDetailResult> {
        return ObservableTransformer { actions ->
            actions.observeOn(ioScheduler).publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(MessageDetailAction.Lock::class.java).compose(lockMessageProcessor),
                        shared.ofType(MessageDetailAction.ChangeSubscribe::class.java).compose(subscribeProcessor),
                        shared.ofType(MessageDetailAction.Delete::class.java).compose(deleteMessageProcessor),
                        shared.ofType(MessageDetailAction.AllowComments::class.java).compose(allowCommentsProcessor),
                        shared.ofType(MessageDetailAction.ChageLike::class.java).compose(likeProcessor),
                        shared.ofType(MessageDetailAction.DownloadFile::class.java).compose(downloadFileProcessor),
                        shared.ofType(MessageDetailAction.PinMessage::class.java).compose(pinMessageProcessor),
                        shared.ofType(MessageDetailAction.UnpinMessage::class.java).compose(unpinMessageProcessor),
                        shared.ofType(MessageDetailAction.TranslateMessage::class.java).compose(translateMessageProcessor),
                        shared.ofType(MessageDetailAction.RemoveTranslation::class.java).compose(removeTranslationProcessor),
                        shared.ofType(MessageDetailAction.OpenEditComposeMessage::class.java).compose(openEditComposeProcessor),
                        shared.ofType(MessageDetailAction.OpenRecipients::class.java).compose(openRecipientsProcessor),
                    )
                )
            }
        }
    }

    /**
     * `switchMap` disposes an unfinished subscribe call as soon as a newer `ChangeSubscribe`
     * action arrives, so only the latest toggle is carried through.
     */
    private val subscribeProcessor: ObservableTransformer<MessageDetailAction.ChangeSubscribe, MessageDetailResult> =
        ObservableTransformer { actions ->
            actions.switchMap { action ->
                subscribeToMessageUseCase.execute(
                    action.networkEid,
                    action.messageEid,
                    action.isSubscribe
                ).asProcessor()
            }
        }

    /**
     * As with subscribing, a newer `AllowComments` action cancels the call still running for the
     * previous one.
     */
    private val allowCommentsProcessor: ObservableTransformer<MessageDetailAction.AllowComments, MessageDetailResult> =
        ObservableTransformer { actions ->
            actions.switchMap { action ->
                allowCommentsForMessageUseCase.execute(
                    action.networkEid,
                    action.messageEid,
                    action.isCommentable
                ).asProcessor()
            }
        }

    /**
     * The message type is passed through to the lock use case along with the lock flag, and a
     * newer `Lock` action cancels the pending one.
     */
    private val lockMessageProcessor: ObservableTransformer<MessageDetailAction.Lock, MessageDetailResult> =
        ObservableTransformer { actions ->
            actions.switchMap { action ->
                lockMessageUseCaseRx.execute(
                    action.networkEid,
                    action.messageEid,
                    action.messageType,
                    action.shouldLock
                ).asProcessor()
            }
        }

    /**
     * The `CloseScreen` navigation is concatenated after the delete `Completable`, so it is
     * emitted only after the delete completes. `onErrorReturn` sits after `concatWith`, so a
     * failed delete emits `Error` and never emits `CloseScreen`.
     */
    private val deleteMessageProcessor: ObservableTransformer<MessageDetailAction.Delete, MessageDetailResult> =
        ObservableTransformer { actions ->
            actions.switchMap { action ->
                deleteMessageUseCaseRx.execute(
                    action.networkEid,
                    action.messageEid,
                    action.messageType
                )
                    .toObservable<MessageDetailResult>().concatWith(
                        // Deleting a comment keeps the screen open; anything else closes it.
                        if (action.messageType === MessageModel.Type.COMMENT) {
                            Observable.empty()
                        } else {
                            Observable.just(MessageDetailResult.Navigation(CloseScreen))
                        }
                    )
                    .onErrorReturn(MessageDetailResult::Error)
            }
        }

    /**
     * Only the most recent like toggle is kept; an earlier, unfinished request is disposed by
     * `switchMap`.
     */
    private val likeProcessor: ObservableTransformer<MessageDetailAction.ChageLike, MessageDetailResult> =
        ObservableTransformer { actions ->
            actions.switchMap { action ->
                likeMessageUseCase.execute(
                    action.networkEid,
                    action.messageEid,
                    action.isLike
                ).asProcessor()
            }
        }

    /**
     * Actions with a null `fileUrl` are dropped without any result, which is why the `!!` below
     * cannot fail. `flatMap` lets several downloads run side by side instead of cancelling the
     * earlier ones. Each failure becomes its own `Error` item.
     */
    private val downloadFileProcessor: ObservableTransformer<MessageDetailAction.DownloadFile, MessageDetailResult> =
        ObservableTransformer { actions ->
            actions.filter { action -> action.fileUrl != null }
                .flatMap { action ->
                    downloadFileUseCase.execute(
                        action.fileUrl!!, action.fileName, action.mimeType, action.networkEid
                    )
                        .toObservable<MessageDetailResult>()
                        .onErrorReturn(MessageDetailResult::Error)
                }
        }

    /**
     * Only the first value observed for the message is used. If that value is absent, or the
     * message has no recipients, the action yields nothing. `flatMapMaybe` resolves each action on
     * its own.
     */
    private val openRecipientsProcessor: ObservableTransformer<MessageDetailAction.OpenRecipients, MessageDetailResult> =
        ObservableTransformer { actions ->
            actions.flatMapMaybe { action ->
                messageRepository.observeByEid(action.messageEid).firstElement()
                    .filterSome()
                    .filter { message -> message is HasRecipientsModel }
                    .map { message ->
                        val hasRecipientModel = message as HasRecipientsModel
                        // The navigation target depends on how many recipients there are and what
                        // kind the first one is.
                        val recipients = hasRecipientModel.recipients
                        val navigation = when {
                            // No recipients means there is nowhere to go, so the branch yields
                            // null and nothing is emitted.
                            recipients.isEmpty() -> null
                            // With two or more recipients, for example three, the list screen is
                            // opened using the message's eid rather than any recipient's eid.
                            recipients.size > 1 -> MessageDetailResult.Navigation(
                                NavigateToRecipients(
                                    hasRecipientModel.eid
                                )
                            )

                            // A single group recipient opens that group directly.
                            recipients.first().type == RecipientModel.Type.GROUP -> MessageDetailResult.Navigation(
                                NavigateToGroup(recipients.first().eid)
                            )

                            // A single user recipient opens the user's profile unless that user is
                            // anonymized. In that case a failed-navigation result with the
                            // `UserAnonymized` reason is emitted.
                            recipients.first().type == RecipientModel.Type.USER -> {
                                if (recipients.first().userState != UserModel.UserState.ANONYMIZED) {
                                    MessageDetailResult.Navigation(
                                        NavigateToUser(recipients.first().eid)
                                    )
                                } else {
                                    MessageDetailResult.Navigation(
                                        NavigateToUserFailed(
                                            ReasonNavigateFailed.UserAnonymized
                                        )
                                    )
                                }
                            }

                            else -> null
                        }
                        // Wrapping the nullable navigation and filtering it with `filterSome`
                        // turns the null cases, including any recipient type not handled above,
                        // into no emission.
                        navigation.toOptional()
                    }
                    .filterSome()
            }
        }


    /**
     * Success emits `PinOptimisticSuccess` as soon as the use case completes, carrying the chosen
     * date and message type back to the screen. Any error becomes `PinFail` instead of the generic
     * `Error`. `switchMapSingle` drops an unfinished pin when a newer pin action arrives.
     */
    private val pinMessageProcessor =
        ObservableTransformer<MessageDetailAction.PinMessage, MessageDetailResult> { actions ->
            actions.switchMapSingle { action ->
                pinMessageUseCase.execute(action.messageEid, action.networkEid, action.chosenDate)
                    .subscribeOn(ioScheduler)
                    .toSingleDefault(
                        MessageDetailResult.PinFinished(
                            PinResult.PinOptimisticSuccess(
                                action.chosenDate,
                                action.messageType
                            )
                        )
                    )
                    .onErrorReturnItem(MessageDetailResult.PinFinished(PinResult.PinFail))
            }
        }

    /**
     * Unpinning mirrors pinning: completion maps to `UnpinOptimisticSuccess` and any error maps to
     * `UnpinFail`, both wrapped in `PinFinished`.
     */
    private val unpinMessageProcessor =
        ObservableTransformer<MessageDetailAction.UnpinMessage, MessageDetailResult> { actions ->
            actions.switchMapSingle { action ->
                unpinMessageUseCase.execute(action.messageEid, action.networkEid)
                    .subscribeOn(ioScheduler)
                    .toSingleDefault(MessageDetailResult.PinFinished(PinResult.UnpinOptimisticSuccess))
                    .onErrorReturnItem(MessageDetailResult.PinFinished(PinResult.UnpinFail))
            }
        }

    /**
     * `ignoreElement` discards whatever the translate use case returns, so this branch only
     * reports failure as `Error`. A newer translate action cancels the pending one.
     */
    private val translateMessageProcessor = ObservableTransformer<MessageDetailAction.TranslateMessage, MessageDetailResult> { actions ->
        actions.switchMap { action ->
            translateMessageUseCase.execute(action.networkEid, action.messageEid).ignoreElement()
                .asProcessor()
        }
    }

    /**
     * `fromCallable` defers `remove` until subscription, which `asProcessor` moves onto the IO
     * scheduler. `flatMap` lets every removal finish rather than cancelling earlier ones.
     */
    private val removeTranslationProcessor = ObservableTransformer<MessageDetailAction.RemoveTranslation, MessageDetailResult> { actions ->
        actions.flatMap { action ->
            Completable.fromCallable { messageTranslationRepository.remove(action.messageEid) }.asProcessor()
        }
    }

    /**
     * The lambda destructures the action by position, so the first component is taken as
     * `messageType` and the second as `postEid`. Reordering the action's properties would silently
     * swap them. No background work happens here; each action maps straight to a navigation
     * result.
     */
    private val openEditComposeProcessor = ObservableTransformer<MessageDetailAction.OpenEditComposeMessage, MessageDetailResult> { actions ->
        actions
            .map { (messageType, postEid) ->
                MessageDetailResult.Navigation(
                    NavigateToEdit(messageType, postEid)
                )
            }
    }

    /**
     * The `Completable` is subscribed on `ioScheduler` and converted to an `Observable` that
     * completes without items on success. On failure it emits exactly one `Error` item and then
     * completes, so the error never reaches the merged stream.
     */
    private fun Completable.asProcessor(): Observable<MessageDetailResult> {
        return subscribeOn(ioScheduler)
            .toObservable<MessageDetailResult>()
            .onErrorReturn(MessageDetailResult::Error)
    }

}
