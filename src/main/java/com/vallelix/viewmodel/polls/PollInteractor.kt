/*
 * Turns the poll screen's action stream into results, working on the IO scheduler. Each load
 * action is handled twice: once to fetch the poll message and then mark it read, and once to keep
 * watching the stored poll. Message-detail actions and the delegate's poll actions go to their own
 * delegates. All results merge into one stream.
 */
package com.vallelix.viewmodel.polls

import javax.inject.Inject
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.repository.poll.PollRepository
import com.vallelix.usecase.LoadMessageUseCase
import com.vallelix.usecase.MarkMessageReadUseCaseRx
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.delegates.poll.PollInteractorDelegate
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

class PollInteractor @Inject constructor(
    private val pollRepository: PollRepository,
    private val loadMessageUseCase: LoadMessageUseCase,
    private val markMessageReadUseCase: MarkMessageReadUseCaseRx,
    @IoScheduler private val ioScheduler: Scheduler,
    private val messageActionsInteractorDelegate: MessageActionsInteractorDelegate,
    private val pollInteractorDelegate: PollInteractorDelegate
) : Interactor<Action, Result> {

    /**
     * An action equal to the previous one keeps the current repository subscription. A different
     * one switches to observing the new poll id and drops the old subscription.
     */
    private val subscribeToPollProcessor = ObservableTransformer<PollAction.LoadPollData, PollResult> { actions ->
        actions
            .distinctUntilChanged()
            .switchMap { action ->
                pollRepository.observe(action.pollEid)
                    .map(PollResult::LoadingSucceed)
            }
    }

    /**
     * Each load emits LoadingStarted, then LoadingFinished once the fetch completes, then whatever
     * marking as read emits. A fetch error becomes LoadingFailed and skips marking as read. A new
     * action cancels any load still running.
     */
    private val loadDataProcessor = ObservableTransformer<PollAction.LoadPollData, PollResult> { actions ->
        actions
            .switchMap { action ->
                loadMessageUseCase
                    .execute(action.networkEid, action.pollEid, MessageModel.Type.POLL)
                    .toObservable<PollResult>()
                    .startWithItem(PollResult.LoadingStarted)
                    .concatWith(Observable.just(PollResult.LoadingFinished))
                    .concatWith(
                        // Failing to mark the poll as read must not fail the load
                        markMessageReadUseCase
                            .execute(action.networkEid, action.pollEid, MessageModel.Type.POLL)
                            .onErrorComplete()
                            .toObservable()
                    )
                    .onErrorReturn(PollResult::LoadingFailed)
            }
    }

    override fun actionProcessor(): ObservableTransformer<in Action, out Result> {
        // publish shares one upstream subscription among the four branches, so every action is
        // routed by type without resubscribing to the source. Both LoadPollData branches receive
        // each load action. The last branch uses the delegate's PollAction type, not the local
        // one.
        return ObservableTransformer<Action, Result> { actions ->
            actions.observeOn(ioScheduler).publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(PollAction.LoadPollData::class.java).compose(loadDataProcessor),
                        shared.ofType(PollAction.LoadPollData::class.java).compose(subscribeToPollProcessor),
                        shared.ofType(MessageDetailAction::class.java).compose(messageActionsInteractorDelegate.actionProcessor()),
                        shared.ofType(com.vallelix.viewmodel.delegates.poll.PollAction::class.java).compose(pollInteractorDelegate.actionProcessor())
                    )
                )
            }
        }
    }
}
