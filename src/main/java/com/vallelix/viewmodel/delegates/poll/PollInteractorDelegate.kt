/*
 * Routes each poll action to its vote, unvote or end-poll use case and merges the outcomes into
 * one result stream. Actions are moved onto the IO scheduler and shared, split by type, then
 * merged back. Use case failures become error results rather than ending the stream.
 */
package com.vallelix.viewmodel.delegates.poll

import javax.inject.Inject
import com.vallelix.dagger.IoScheduler
import com.vallelix.usecase.EndPollUseCaseRx
import com.vallelix.usecase.UnVotePollUseCaseRx
import com.vallelix.usecase.VotePollUseCaseRx
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

class PollInteractorDelegate @Inject constructor(
    private val votePollUseCaseRx: VotePollUseCaseRx,
    private val unVotePollUseCaseRx: UnVotePollUseCaseRx,
    private val endPollUseCaseRx: EndPollUseCaseRx,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<PollAction, Result> {

    /**
     * A newer vote cancels any vote still in flight; success emits VoteSucceeded with the returned
     * poll.
     */
    private val votePollProcessor: ObservableTransformer<PollAction.VotePoll, Result> =
        ObservableTransformer { actions ->
            actions.switchMapSingle { action ->
                votePollUseCaseRx.execute(action.networkEid, action.messageEid, action.answerEid)
                    .map { poll -> PollResult.VoteSucceeded(poll) as Result }
                    .onErrorReturn { throwable -> MessageDetailResult.Error(throwable) }
            }
        }

    /**
     * A new unvote cancels the pending one; since the use case only completes, success emits no
     * result and only a failure does.
     */
    private val unVotePollProcessor: ObservableTransformer<PollAction.UnVotePoll, Result> =
        ObservableTransformer { actions ->
            actions.switchMap { action ->
                unVotePollUseCaseRx.execute(action.networkEid, action.messageEid).asProcessor()
            }
        }

    /**
     * Works like unvoting: a new end request cancels the pending one, and only failures reach the
     * result stream.
     */
    private val endPollProcessor: ObservableTransformer<PollAction.EndPoll, Result> =
        ObservableTransformer { actions ->
            actions.switchMap { action ->
                endPollUseCaseRx.execute(action.networkEid, action.messageEid).asProcessor()
            }
        }

    override fun actionProcessor(): ObservableTransformer<in PollAction, out Result> =
        ObservableTransformer { actions ->
            actions.observeOn(ioScheduler).publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(PollAction.VotePoll::class.java).compose(votePollProcessor),
                        shared.ofType(PollAction.UnVotePoll::class.java).compose(unVotePollProcessor),
                        shared.ofType(PollAction.EndPoll::class.java).compose(endPollProcessor)
                    )
                )
            }
        }

    /**
     * Emits nothing on success and one error result on failure, so errors never end the outer
     * chain.
     */
    private fun Completable.asProcessor(): Observable<Result> = subscribeOn(ioScheduler).toObservable<Result>()
        .onErrorReturn { throwable -> MessageDetailResult.Error(throwable) }
}
