/*
 * Holds the state of one poll's detail screen. Each public method wraps its arguments in an action
 * and posts it through RxViewModel, drawing on this package's poll loading action, the shared poll
 * voting actions and the message detail actions. The interactor's results come back to
 * stateReducer, which tracks the loading and error flags and rebuilds the poll tile after a load
 * or a successful vote. It also stores navigation as a OneShot, and every other result leaves the
 * state as it was.
 */
package com.vallelix.viewmodel.polls

import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.models.mappers.CommonMappers
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.Result
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject
import com.vallelix.viewmodel.delegates.poll.PollAction as PollVoteAction
import com.vallelix.viewmodel.delegates.poll.PollResult as PollVoteResult

class PollDetailViewModel @Inject constructor(
    interactor: PollInteractor,
    private val commonMappers: CommonMappers,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<Action, Result, PollState>(interactor, uiScheduler, computationScheduler) {

    /**
     * The getter builds a new state on each read, and RxViewModel seeds its scan with it, so the
     * screen starts loading with no poll and no pending navigation.
     */
    override val defaultState: PollState
        get() = PollState(isLoading = true, isError = false, poll = null, navigateTo = OneShot.empty())

    /**
     * Runs on computationScheduler for each result. The else branch returns the same instance,
     * which RxViewModel's identity check drops, so unhandled results emit nothing. Both poll
     * results are mapped with a null second argument, where TimelineViewModel passes the current
     * user's eid.
     */
    override fun stateReducer(): (PollState, Result) -> PollState = { state, result ->
        when (result) {
            // A new load clears an earlier error flag.
            PollResult.LoadingStarted -> state.copy(isLoading = true, isError = false)
            // Only this result and LoadingFailed clear isLoading; LoadingSucceed sets the poll
            // alone, so the spinner stays until one of them arrives.
            PollResult.LoadingFinished -> state.copy(isLoading = false)
            is PollResult.LoadingFailed -> state.copy(isLoading = false, isError = true)
            is PollResult.LoadingSucceed -> state.copy(poll = commonMappers.pollTile(result.poll, null))
            is PollVoteResult.VoteSucceeded -> state.copy(poll = commonMappers.pollTile(result.poll, null))
            is MessageDetailResult.Navigation -> state.copy(navigateTo = OneShot(result.navigateTo))
            else -> state
        }
    }

    /**
     * Posting also starts the RxViewModel stream if no earlier post or observe has started it.
     */
    fun loadPoll(networkEid: String, pollEid: String) = postAction(PollAction.LoadPollData(networkEid, pollEid))

    fun openRecipients(networkEid: String, messageEid: String) = postAction(MessageDetailAction.OpenRecipients(networkEid, messageEid))

    /**
     * vote, retractVote and endPoll post the shared poll delegate actions, and among their results
     * the reducer reacts only to VoteSucceeded.
     */
    fun vote(networkEid: String, pollEid: String, answerEid: String) = postAction(PollVoteAction.VotePoll(networkEid, pollEid, answerEid))

    fun retractVote(networkEid: String, pollEid: String) = postAction(PollVoteAction.UnVotePoll(networkEid, pollEid))

    fun endPoll(networkEid: String, pollEid: String) = postAction(PollVoteAction.EndPoll(networkEid, pollEid))

    /**
     * isLike is the wanted like state, not the current one.
     */
    fun changeLike(networkEid: String, messageEid: String, isLike: Boolean) =
        postAction(MessageDetailAction.ChageLike(networkEid, messageEid, isLike))

    fun delete(networkEid: String, messageEid: String, type: MessageModel.Type) =
        postAction(MessageDetailAction.Delete(networkEid, messageEid, type))

    fun changeSubscribed(networkEid: String, messageEid: String, isSubscribe: Boolean) =
        postAction(MessageDetailAction.ChangeSubscribe(networkEid, messageEid, isSubscribe))

    fun changeCommentable(networkEid: String, messageEid: String, isCommentable: Boolean) =
        postAction(MessageDetailAction.AllowComments(networkEid, messageEid, isCommentable))

    /**
     * shouldLock is passed through as the wanted state, unlike TimelineViewModel.changeLocked,
     * which takes the current state and negates it.
     */
    fun changeLocked(networkEid: String, messageEid: String, type: MessageModel.Type, shouldLock: Boolean) =
        postAction(MessageDetailAction.Lock(networkEid, messageEid, type, shouldLock))

    /**
     * OpenEditComposeMessage takes the type before the eid, the reverse of this method's parameter
     * order.
     */
    fun openEditMessage(messageEid: String, type: MessageModel.Type) =
        postAction(MessageDetailAction.OpenEditComposeMessage(type, messageEid))
}
