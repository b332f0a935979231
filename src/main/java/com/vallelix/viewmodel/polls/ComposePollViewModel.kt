/*
 * Drives the poll composer. It fixes the network and poll eid once, then turns each edit of the
 * question, answers or recipient into an action keyed by that eid. initPoll chooses between
 * editing and composing, posts LoadPoll, and for new polls also posts InitPollAnswers. As a
 * lifecycle observer, it reloads the stored poll when its host is created again. The reducer maps
 * results into ComposePollState, where answer lists, recipient picks and outcomes of posting or
 * closing arrive in OneShot fields.
 */
package com.vallelix.viewmodel.polls

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.AnswerModel
import com.vallelix.ui.models.InputAnswerUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler
import java.util.UUID
import javax.inject.Inject

/**
 * Holds the question, description and recipient as shown, plus loading flags and OneShot fields
 * for events the screen reacts to.
 */
data class ComposePollState(
    val question: String?,
    val description: String?,
    val recipientName: String?,
    val isRecipientVisible: Boolean,
    val isRecipientGroupsLoaded: Boolean,
    val isLoading: Boolean,
    val answers: OneShot<List<InputAnswerUiModel>>,
    val addAnswer: OneShot<InputAnswerUiModel>,
    val selectRecipient: OneShot<String>,
    val validationFailed: OneShot<ValidationFailMotive>,
    val postPollSucceed: OneShot<String>,
    val postPollFailed: OneShot<Unit>,
    val confirmDiscardChanges: OneShot<Unit>,
    val closeComposer: OneShot<Unit>
) : UiStateWithId by UiStateWithIdDelegate()

/**
 * A new poll gets a draft eid with the "NEW_" prefix, so a draft restored after the process ended
 * is still told apart from an existing poll being edited.
 */
class ComposePollViewModel @Inject constructor(
    interactor: ComposePollInteractor,
    @UiScheduler uiScheduler: Scheduler,
    @ComputationScheduler computationScheduler: Scheduler
) : RxViewModel<ComposeAction, ComposeResult, ComposePollState>(interactor, uiScheduler, computationScheduler), LifecycleObserver {

    /**
     * Set by initPoll; initRecipient and the other methods that read it throw if called first.
     */
    private lateinit var networkEid: String
    /**
     * Null until initPoll runs, so it also shows whether initPoll has run; the methods using
     * pollEid!! throw before then.
     */
    private var pollEid: String? = null
    private var isEditing = false
    /**
     * Counts the ON_CREATE events seen after initPoll.
     */
    private var hostsCreated = 0

    override val defaultState: ComposePollState
        get() = ComposePollState(
            null, null, null, isRecipientVisible = false, isRecipientGroupsLoaded = false, isLoading = false,
            answers = OneShot.empty(), addAnswer = OneShot.empty(), selectRecipient = OneShot.empty(),
            validationFailed = OneShot.empty(), postPollSucceed = OneShot.empty(), postPollFailed = OneShot.empty(),
            confirmDiscardChanges = OneShot.empty(), closeComposer = OneShot.empty()
        )

    /**
     * LoadPollSucceed keeps an earlier recipient selection when the loaded poll has none.
     * AddAnswerSucceed gives the screen a new empty row, with canAddMore in the first flag.
     * AddAnswerFailed and SaveAnswerSucceed leave the state as it is. In answer lists, only a
     * trailing empty title gets the first flag: Yes, No and an empty title flag just the third
     * row, while Yes and No flag none.
     */
    override fun stateReducer(): (ComposePollState, ComposeResult) -> ComposePollState = { state, result ->
        when (result) {
            is ComposeResult.LoadPollSucceed -> state.copy(
                question = result.title,
                description = result.body,
                selectRecipient = result.recipientEid?.let { OneShot(it) } ?: state.selectRecipient
            )
            is ComposeResult.LoadAnswersSucceed -> state.copy(answers = OneShot(result.answers.toUiModels()))
            is ComposeResult.RemoveAnswersSucceed -> state.copy(answers = OneShot(result.answers.toUiModels()))
            ComposeResult.InitRecipientSucceed -> state.copy(isRecipientGroupsLoaded = true)
            ComposeResult.InitRecipientFailed -> state.copy(isRecipientGroupsLoaded = false)
            ComposeResult.LoadRecipientFailed, ComposeResult.RemoveRecipientSucceed ->
                state.copy(recipientName = null, isRecipientVisible = false)
            is ComposeResult.DefaultRecipient -> state.copy(recipientName = result.recipient.name, isRecipientVisible = true)
            is ComposeResult.Recipient -> state.copy(recipientName = result.name, isRecipientVisible = true)
            is ComposeResult.AddAnswerSucceed -> state.copy(addAnswer = OneShot(InputAnswerUiModel(result.canAddMore, false, false, "")))
            ComposeResult.AddAnswerFailed, ComposeResult.SaveAnswerSucceed -> state
            ComposeResult.PostPollStarted -> state.copy(isLoading = true)
            ComposeResult.PostPollFailed -> state.copy(isLoading = false, postPollFailed = OneShot(Unit))
            is ComposeResult.PostPollSucceed -> state.copy(isLoading = false, postPollSucceed = OneShot(result.pollEid))
            ComposeResult.ConfirmDiscardChanges -> state.copy(confirmDiscardChanges = OneShot(Unit))
            ComposeResult.CloseComposer -> state.copy(closeComposer = OneShot(Unit))
            is ComposeResult.SavePollChangesSucceed -> state.copy(question = result.model.title, description = result.model.body)
            is ComposeResult.PollValidationFailed -> state.copy(validationFailed = OneShot(result.motive))
        }
    }

    /** The trailing empty row is the one that adds an answer. */
    private fun List<AnswerModel>.toUiModels() =
        mapIndexed { index, answer -> InputAnswerUiModel(index == lastIndex && answer.title.isEmpty(), false, false, answer.title) }

    fun initPoll(networkEid: String, pollEid: String?) {
        // Only the first call counts.
        if (this.pollEid != null) return
        this.networkEid = networkEid
        // A null eid, or one that starts with the prefix, means composing; any other eid means
        // editing.
        isEditing = pollEid != null && !pollEid.startsWith(ComposePollInteractor.PREFIX_NEW_ANSWER_EID)
        // A new poll gets the prefix plus a random UUID.
        val eid = pollEid ?: ComposePollInteractor.PREFIX_NEW_ANSWER_EID + UUID.randomUUID()
        this.pollEid = eid
        postAction(ComposeAction.LoadPoll(eid, isEditing))
        // Answers are set up only when composing, and that includes a restored draft.
        if (!isEditing) postAction(ComposeAction.InitPollAnswers(eid))
    }

    /** A screen created again (e.g. after rotation) gets the draft from the stored copy. */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onHostCreated() {
        val eid = pollEid ?: return
        // The first creation after initPoll posts nothing, since initPoll already posted LoadPoll.
        // From the second creation on, hostsCreated is above 0 and the poll reloads with
        // isEditingPoll false. Before initPoll the method returns without counting.
        if (hostsCreated++ > 0) postAction(ComposeAction.LoadPoll(eid, false))
    }

    /**
     * This is also true before initPoll runs, since isEditing starts false.
     */
    fun isComposingNewPoll() = !isEditing

    fun getPollEid(): String? = pollEid

    fun initRecipient() = postAction(ComposeAction.InitRecipient(networkEid))

    fun loadDefaultRecipient() = postAction(ComposeAction.LoadDefaultRecipient(networkEid, pollEid!!))

    fun selectRecipient(recipientEid: String) = postAction(ComposeAction.LoadRecipient(networkEid, pollEid!!, recipientEid))

    fun removeRecipient() = postAction(ComposeAction.RemoveRecipient(pollEid!!))

    fun addAnswer() = postAction(ComposeAction.AddAnswer(pollEid!!))

    fun changeAnswer(position: Int, text: String) = postAction(ComposeAction.SaveAnswerChanges(pollEid!!, position, text))

    fun removeAnswer(position: Int) = postAction(ComposeAction.RemoveAnswer(pollEid!!, position))

    fun savePollChanges(question: String, description: String) =
        postAction(ComposeAction.SavePollChanges(pollEid!!, question, description))

    /**
     * Uses the network and editing flag that initPoll set.
     */
    fun postPoll() = postAction(ComposeAction.PostPoll(networkEid, pollEid!!, isEditing))

    fun onBackPressed() = postAction(ComposeAction.CloseComposer(pollEid!!))
}
