/*
 * Turns screen actions for a single update message into results. Incoming actions are moved to the
 * IO scheduler and shared once through publish. Each LoadData action goes to two processors: one
 * runs the load and mark-read sequence, the other keeps observing the stored message.
 * MessageDetailAction goes to the shared message-actions delegate. All three result streams are
 * merged into one output.
 */
package com.vallelix.viewmodel.update

import javax.inject.Inject
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.AppUpdateModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.TranslationModel
import com.vallelix.model.domain.UpdateModel
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.usecase.LoadMessageUseCase
import com.vallelix.usecase.LoadMessageWithTranslationUseCase
import com.vallelix.usecase.MarkMessageReadUseCaseRx
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

class UpdateInteractor @Inject constructor(
    private val loadMessageTranslationUseCase: LoadMessageWithTranslationUseCase,
    private val loadMessageUseCase: LoadMessageUseCase,
    private val messageRepository: MessageRepository,
    private val markMessageReadUseCase: MarkMessageReadUseCaseRx,
    @IoScheduler private val ioScheduler: Scheduler,
    private val messageActionsInteractorDelegate: MessageActionsInteractorDelegate,
) : Interactor<Action, Result> {

    /**
     * Emits a LoadingSucceed each time the watched message changes. A message that is neither
     * AppUpdateModel nor UpdateModel still succeeds, but carries only the translation.
     */
    private val subscribeToUpdateProcessor = ObservableTransformer<UpdateAction.LoadData, UpdateResult> { actions ->
        val mapToResult = { message: MessageModel, translation: TranslationModel? ->
            when (message) {
                is AppUpdateModel -> UpdateResult.LoadingSucceed(appUpdate = message, translation = translation)
                is UpdateModel -> UpdateResult.LoadingSucceed(update = message, translation = translation)
                else -> UpdateResult.LoadingSucceed(translation = translation)
            }
        }
        // distinctUntilChanged drops a repeated equal LoadData, so the observation is not
        // restarted. switchMap disposes of the previous source when a different action arrives.
        actions.distinctUntilChanged()
            .switchMap { action ->
                if (action.withTranslation) {
                    // The translation arrives as an Optional and is turned into a nullable value
                    // before mapping.
                    loadMessageTranslationUseCase.execute(action.messageEid)
                        .map { (message, translation) -> mapToResult(message, translation.toNullable()) }
                } else {
                    // filterSome skips absent values, so nothing is emitted until the message
                    // exists in the repository.
                    messageRepository.observeByEid(action.messageEid)
                        .filterSome()
                        .map { model -> mapToResult(model, null) }
                }
            }
    }

    /**
     * Unlike the observer, this has no distinctUntilChanged, so every LoadData reloads. Order:
     * LoadingStarted, then the load's output, then LoadingFinished, then mark-read. A load error
     * reaches onErrorReturn, which replaces the rest of the chain, including LoadingFinished and
     * mark-read, with one LoadingFailed.
     */
    private val loadDataProcessor = ObservableTransformer<UpdateAction.LoadData, UpdateResult> { actions ->
        actions.switchMap { action ->
            loadMessageUseCase.execute(action.networkEid, action.messageEid, MessageModel.Type.UPDATE)
                .toObservable<UpdateResult>()
                .startWithItem(UpdateResult.LoadingStarted)
                .concatWith(Observable.just(UpdateResult.LoadingFinished))
                // Failing to mark the message as read does not fail the load
                .concatWith(markMessageReadUseCase.execute(action.networkEid, action.messageEid, MessageModel.Type.UPDATE).onErrorComplete().toObservable())
                .onErrorReturn { t -> UpdateResult.LoadingFailed(t) }
        }
    }

    override fun actionProcessor(): ObservableTransformer<in Action, out Result> {
        // publish makes both LoadData branches share one upstream subscription instead of
        // subscribing twice.
        return ObservableTransformer { actions ->
            actions
                .observeOn(ioScheduler)
                .publish { shared ->
                    Observable.merge(
                        listOf(
                            shared.ofType(UpdateAction.LoadData::class.java).compose(loadDataProcessor),
                            shared.ofType(UpdateAction.LoadData::class.java).compose(subscribeToUpdateProcessor),
                            shared
                                .ofType(MessageDetailAction::class.java)
                                .compose(messageActionsInteractorDelegate.actionProcessor()),
                        )
                    )
                }
        }
    }
}
