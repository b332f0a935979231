/*
 * Turns a stream of event actions into results by routing each action type to its own use case and
 * running the work on the io scheduler. Actions are shared once, split by type, handled per type
 * with switchMap and merged back into one result stream. A successful call only completes and
 * emits no result, while a failed call becomes an error result so the stream keeps running.
 */
package com.vallelix.viewmodel.delegates.event

import javax.inject.Inject
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.MessageModel
import com.vallelix.usecase.CancelEventUseCaseRx
import com.vallelix.usecase.ChangeEventResponseUseCaseRx
import com.vallelix.usecase.LoadMessageUseCase
import com.vallelix.usecase.ReinstateEventUseCaseRx
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.InteractorDelegate
import com.vallelix.viewmodel.rx.Result
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

class EventActionsInteractorDelegate @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler,
    private val cancelEventUseCaseRx: CancelEventUseCaseRx,
    private val reinstateEventUseCaseRx: ReinstateEventUseCaseRx,
    private val changeEventResponseUseCaseRx: ChangeEventResponseUseCaseRx,
    private val loadMessageUseCase: LoadMessageUseCase
) : InteractorDelegate<EventAction, Result> {

    /**
     * switchMap drops the in-flight cancel call when a newer cancel action arrives, so only the
     * latest request of each type finishes.
     */
    private val cancelEventProcessor = ObservableTransformer<EventAction.CancelEvent, Result> { actions: Observable<EventAction.CancelEvent> ->
        actions.switchMap { asProcessor(cancelEventUseCaseRx.execute(it.networkEid, it.eventEid)) }
    }

    private val reinstateEventProcessor = ObservableTransformer<EventAction.ReinstateEvent, Result> { actions: Observable<EventAction.ReinstateEvent> ->
        actions.switchMap { asProcessor(reinstateEventUseCaseRx.execute(it.networkEid, it.eventEid)) }
    }

    private val changeEventStatusProcessor = ObservableTransformer<EventAction.ChangeEventStatus, Result> { actions: Observable<EventAction.ChangeEventStatus> ->
        actions.switchMap {
            // The reload starts only after the status change completes; if the change fails,
            // andThen skips the load and the error reaches asProcessor.
            val changeStatusAndReload = changeEventResponseUseCaseRx.execute(networkEid = it.networkEid, messageEid = it.eventEid, response = it.status)
                .andThen(loadMessageUseCase.execute(it.networkEid, it.eventEid, MessageModel.Type.EVENT))

            asProcessor(changeStatusAndReload)
        }
    }

    override fun actionProcessor(): ObservableTransformer<in EventAction, out Result> {
        return ObservableTransformer<EventAction, Result> { actions ->
            actions.observeOn(ioScheduler).publish { shared ->
                Observable.merge(
                    shared.ofType(EventAction.CancelEvent::class.java).compose(cancelEventProcessor),
                    shared.ofType(EventAction.ReinstateEvent::class.java).compose(reinstateEventProcessor),
                    shared.ofType(EventAction.ChangeEventStatus::class.java).compose(changeEventStatusProcessor)
                )
            }
        }
    }

    // Runs the completable on the io scheduler and turns a failure into an error result
    private fun asProcessor(completable: Completable): Observable<Result> {
        return completable.subscribeOn(ioScheduler)
            .toObservable<Result>()
            .onErrorReturn { MessageDetailResult.Error(it) }
    }
}
