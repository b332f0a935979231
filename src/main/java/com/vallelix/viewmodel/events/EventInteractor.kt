/*
 * Routes view actions, on the IO scheduler, to processors and merges their results into one
 * stream. Each LoadData feeds two branches. One runs the network load and marks the event read,
 * emitting progress and failure results. The other watches the stored message together with the
 * feature toggles and emits a success result whenever either changes. Message-detail, HTML-body
 * and event actions go unchanged to their delegates' processors.
 */
package com.vallelix.viewmodel.events

import javax.inject.Inject
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.EventModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.usecase.LoadEventUseCase
import com.vallelix.usecase.MarkMessageReadUseCaseRx
import com.vallelix.viewmodel.delegates.event.EventAction
import com.vallelix.viewmodel.delegates.event.EventActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyAction
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.events.EventItemAction.LoadData
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.util.combineLatestWithPair
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

class EventInteractor @Inject constructor(
    private val messageRepository: MessageRepository,
    private val loadEventUseCase: LoadEventUseCase,
    @IoScheduler private val ioScheduler: Scheduler,
    private val markMessageReadUseCase: MarkMessageReadUseCaseRx,
    private val messageActionsInteractorDelegate: MessageActionsInteractorDelegate,
    private val htmlBodyInteractorDelegate: HtmlBodyInteractorDelegate,
    private val eventActionsInteractorDelegate: EventActionsInteractorDelegate,
    private val featureToggleRepository: FeatureToggleRepository
) : Interactor<Action, Result> {

    /**
     * publish shares one upstream subscription among all five branches, so each action is
     * dispatched once and every LoadData reaches both load branches; actions of any other type are
     * dropped by ofType.
     */
    override fun actionProcessor() = ObservableTransformer<Action, Result> { actions ->
        actions
            .observeOn(ioScheduler)
            .publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(LoadData::class.java).compose(loadDataProcessor),
                        shared.ofType(LoadData::class.java).compose(subscribeToDataProcessor),
                        shared.ofType(MessageDetailAction::class.java).compose(messageActionsInteractorDelegate.actionProcessor()),
                        shared.ofType(HtmlBodyAction::class.java).compose(htmlBodyInteractorDelegate.actionProcessor()),
                        shared.ofType(EventAction::class.java).compose(eventActionsInteractorDelegate.actionProcessor()),
                    )
                )
            }
    }

    /**
     * Equal LoadData actions (same ids and audience size) are skipped, so the repository watch is
     * not restarted; a different one replaces the previous watch through switchMap. Nothing is
     * emitted while the message is absent, and combineLatest waits until both the message and the
     * toggles have produced a value.
     */
    private val subscribeToDataProcessor = ObservableTransformer<LoadData, EventItemResult> { actions ->
        actions
            .distinctUntilChanged()
            .switchMap { action ->
                messageRepository
                    .observeByEid(action.messageEid)
                    .filterSome()
                    .combineLatestWithPair(featureToggleRepository.observeCombinedToggles())
                    .map { (message, featureToggle) ->
                        EventItemResult.LoadingSucceed(
                            event = message as EventModel,
                            featureToggle = featureToggle
                        )
                    }
            }
    }

    /**
     * Emits LoadingStarted, then the load's own items, then LoadingFinished, then marks the
     * message read as an event. Any load error skips the rest, including the read marking, and
     * becomes LoadingFailed. A new LoadData, even an identical one, cancels the running load and
     * starts over.
     */
    private val loadDataProcessor = ObservableTransformer<LoadData, EventItemResult> { actions ->
        actions.switchMap { action ->
            loadEventUseCase
                .execute(
                    networkEid = action.networkEid,
                    messageEid = action.messageEid,
                    audienceLimit = action.audienceSize
                )
                .toObservable<EventItemResult>()
                .startWithItem(EventItemResult.LoadingStarted)
                .concatWith(Observable.just(EventItemResult.LoadingFinished))
                // Failing to mark the event as read is ignored
                .concatWith(
                    markMessageReadUseCase
                        .execute(
                            networkEid = action.networkEid,
                            messageEid = action.messageEid,
                            messageType = MessageModel.Type.EVENT
                        ).onErrorComplete()
                        .toObservable()
                )
                .onErrorReturn(EventItemResult::LoadingFailed)
        }
    }
}
