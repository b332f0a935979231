/*
 * Turns poll composer actions into results while keeping a draft poll and its answer list in two
 * repositories keyed by poll eid. The draft holds the title, body and recipient, and the answer
 * list holds the rows. actionProcessor moves actions onto the IO scheduler, shares the stream and
 * sends each action type through its own transformer, then merges what they emit; LoadPoll feeds
 * two transformers. Answer lists are padded to at least three rows ending in an empty placeholder,
 * up to 25 rows. Posting runs validatePoll against the stored draft before calling the edit or
 * create use case. Repository calls run directly inside the operators, on the IO scheduler's
 * thread.
 */
package com.vallelix.viewmodel.polls

import javax.inject.Inject
import com.vallelix.dagger.IoScheduler
import com.vallelix.extensions.symbolsCount
import com.vallelix.model.domain.AnswerModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.repository.poll.AnswersRepository
import com.vallelix.storage.repository.poll.ComposePollModel
import com.vallelix.storage.repository.poll.ComposePollRepository
import com.vallelix.storage.repository.poll.PollRepository
import com.vallelix.ui.models.InputAnswerUiModel
import com.vallelix.usecase.CreatePollUseCase
import com.vallelix.usecase.EditPollUseCase
import com.vallelix.usecase.InitRecipientGroupsUseCase
import com.vallelix.usecase.LoadDefaultRecipientUseCase
import com.vallelix.usecase.LoadRecipientUseCase
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import java.util.UUID

class ComposePollInteractor @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler,
    private val loadRecipientUseCase: LoadRecipientUseCase,
    private val loadDefaultRecipientUseCase: LoadDefaultRecipientUseCase,
    private val pollAnswersRepository: AnswersRepository,
    private val composePollRepository: ComposePollRepository,
    private val pollRepository: PollRepository,
    private val initRecipientGroupsUseCase: InitRecipientGroupsUseCase,
    private val createPollUseCase: CreatePollUseCase,
    private val editPollUseCase: EditPollUseCase,
) : Interactor<ComposeAction, ComposeResult> {
    companion object {
        /**
         * Prefix for eids made on this side for new answers and placeholder rows; a random UUID
         * string follows it.
         */
        const val PREFIX_NEW_ANSWER_EID = "NEW_"
    }

    /**
     * Emits title, body and recipient for a LoadPoll. When editing, it reads the stored poll and
     * copies its eid, title and body into the compose draft; the recipient is not copied, and only
     * the poll's first recipient is reported. Otherwise it reads the existing draft. flatMap lets
     * loads for several actions overlap.
     */
    private val loadPollProcessor =
        ObservableTransformer<ComposeAction.LoadPoll, ComposeResult> { actions ->
            actions.flatMap { action ->
                if (action.isEditingPoll) {
                    pollRepository.get(action.pollEid)
                        .toObservable()
                        .flatMapSingle { message ->
                            composePollRepository.save(
                                action.pollEid,
                                ComposePollModel(eid = message.eid, title = message.title, body = message.body),
                            )
                            // The message is passed on after the save call so the next map can
                            // build the result from it.
                            Single.just(message)
                        }
                        .map {
                            ComposeResult.LoadPollSucceed(
                                title = it.title,
                                body = it.body,
                                recipientEid = it.recipients.firstOrNull()?.eid,
                            )
                        }
                } else {
                    // In RxJava 3, a null from the callable completes the Maybe empty, so no
                    // result is emitted for that action.
                    Maybe.fromCallable {
                        composePollRepository.get(action.pollEid)
                    }
                        .map {
                            ComposeResult.LoadPollSucceed(
                                title = it.title,
                                body = it.body,
                                recipientEid = it.recipient?.eid,
                            )
                        }
                        .toObservable()
                }
            }
        }

    /**
     * Loads the answers for a LoadPoll. When editing, the poll's answers are stored as they are,
     * without a placeholder, and the emitted list has the placeholder appended. Otherwise the
     * stored answers are padded before emitting.
     */
    private val loadAnswersProcessor =
        ObservableTransformer<ComposeAction.LoadPoll, ComposeResult> { actions ->
            actions.flatMap { action ->
                if (action.isEditingPoll) {
                    pollRepository.get(action.pollEid)
                        .toObservable()
                        .flatMapSingle { message ->
                            pollAnswersRepository.save(action.pollEid, message.answers)
                            Single.just(
                                getAnswersWithLastEmptyLine(message.answers),
                            )
                        }
                        .map {
                            // The size includes the placeholder when one was added. For example,
                            // 24 filled answers become 25 rows, which hides the button.
                            val showAddAnswerButton = it.size < 25
                            ComposeResult.LoadAnswersSucceed(
                                answers = it,
                                showAddAnswersButton = showAddAnswerButton,
                            )
                        }
                } else {
                    Maybe.fromCallable { pollAnswersRepository.get(action.pollEid) }
                        .map {
                            val answers = getAnswersWithLastEmptyLine(it)
                            val showAddAnswerButton = answers.size < 25
                            ComposeResult.LoadAnswersSucceed(
                                answers = answers,
                                showAddAnswersButton = showAddAnswerButton,
                            )
                        }
                        .toObservable()
                }
            }
        }

    /**
     * Seeds the answer list for a new composer. When nothing is stored, three empty rows are saved
     * and emitted, and the button flag keeps LoadAnswersSucceed's default. Here the stored list
     * itself contains the placeholders.
     */
    private val initAnswersProcessor =
        ObservableTransformer<ComposeAction.InitPollAnswers, ComposeResult> { actions ->
            actions.map { initAction ->
                val pollEid = initAction.pollEid
                val answers = pollAnswersRepository.get(pollEid)
                if (answers.isEmpty()) {
                    val defaultAnswers = getAnswersWithLastEmptyLine()
                    pollAnswersRepository.save(pollEid, defaultAnswers)
                    ComposeResult.LoadAnswersSucceed(defaultAnswers)
                } else {
                    // The flag comes from the stored count before padding, so 24 stored answers
                    // still show the button while the emitted list holds 25 rows.
                    val showAddAnswerButton = answers.size < 25
                    ComposeResult.LoadAnswersSucceed(
                        answers = getAnswersWithLastEmptyLine(answers),
                        showAddAnswersButton = showAddAnswerButton,
                    )
                }
            }
        }

    /**
     * Each emission of the use case becomes InitRecipientSucceed. An error becomes
     * InitRecipientFailed and ends only that inner stream, so later InitRecipient actions are
     * still handled.
     */
    private val initRecipientGroupsProcessor =
        ObservableTransformer<ComposeAction.InitRecipient, ComposeResult> { actions ->
            actions.flatMap { initRecipientAction ->
                initRecipientGroupsUseCase.execute(initRecipientAction.networkEid, MessageModel.Type.POLL)
                    .map<ComposeResult> {
                        ComposeResult.InitRecipientSucceed
                    }.onErrorReturn {
                        ComposeResult.InitRecipientFailed
                    }
            }
        }

    /**
     * Takes the first component of the use case's result. When it is null, the processor reports
     * failure and leaves the draft untouched; otherwise it writes the recipient into the draft.
     * That draft is saved under the eid held in the model, not under the action's pollEid.
     */
    private val loadDefaultRecipientProcessor =
        ObservableTransformer<ComposeAction.LoadDefaultRecipient, ComposeResult> { actions ->
            actions.flatMapSingle { loadAction ->
                loadDefaultRecipientUseCase.execute(loadAction.networkEid, MessageModel.Type.POLL)
                    .map<ComposeResult> { (defaultRecipient, _) ->
                        if (defaultRecipient == null) {
                            ComposeResult.LoadRecipientFailed
                        } else {
                            val savedModel = composePollRepository.get(loadAction.pollEid)
                            composePollRepository.save(
                                savedModel.eid,
                                savedModel.copy(recipient = defaultRecipient)
                            )

                            ComposeResult.DefaultRecipient(defaultRecipient)
                        }
                    }.onErrorReturn {
                        ComposeResult.LoadRecipientFailed
                    }
            }
        }

    /**
     * An empty Maybe from the use case emits nothing for that action. A value is written into the
     * draft before the recipient's name is emitted.
     */
    private val loadRecipientProcessor =
        ObservableTransformer<ComposeAction.LoadRecipient, ComposeResult> { actions ->
            actions.flatMapMaybe { loadRecipient ->
                loadRecipientUseCase.execute(
                    loadRecipient.networkEid,
                    loadRecipient.recipientEid,
                    MessageModel.Type.POLL
                )
                    .map<ComposeResult> { recipient ->
                        val savedModel = composePollRepository.get(loadRecipient.pollEid)
                        composePollRepository.save(
                            savedModel.eid,
                            savedModel.copy(recipient = recipient)
                        )
                        // A null recipient throws here, and the onErrorReturn below turns that
                        // into LoadRecipientFailed.
                        ComposeResult.Recipient(recipient!!.name)
                    }
                    .onErrorReturn {
                        ComposeResult.LoadRecipientFailed
                    }
            }
        }

    /**
     * Clears only the recipient and keeps the draft's title and body.
     */
    private val removeRecipientProcessor =
        ObservableTransformer<ComposeAction.RemoveRecipient, ComposeResult> { actions ->
            actions.map { action ->
                val pollEid = action.pollEid
                val savedModel = composePollRepository.get(pollEid)
                composePollRepository.save(pollEid, savedModel.copy(recipient = null))
                ComposeResult.RemoveRecipientSucceed
            }
        }

    /**
     * Checks the limit without changing storage; the flag says whether one more add would still
     * fit. With 23 stored it gives AddAnswerSucceed(true), with 24 it gives
     * AddAnswerSucceed(false), and with 25 it gives AddAnswerFailed.
     */
    private val addAnswerProcessor =
        ObservableTransformer<ComposeAction.AddAnswer, ComposeResult> { actions ->
            actions.map { action ->
                val pollEid = action.pollEid
                val answers = pollAnswersRepository.get(pollEid)
                when {
                    answers.size >= 25 -> ComposeResult.AddAnswerFailed
                    else -> ComposeResult.AddAnswerSucceed(answers.size + 1 < 25)
                }
            }
        }

    /**
     * Removes the row at the given position from the stored answers. With exactly three stored
     * rows the two remaining rows are chosen by position: position 0 keeps rows 1 and 2, position
     * 1 keeps 0 and 2, and position 2 keeps 0 and 1. For other sizes, a position outside the list
     * removes nothing.
     */
    private val removeAnswerProcessor =
        ObservableTransformer<ComposeAction.RemoveAnswer, ComposeResult> { actions ->
            actions.map { action ->
                val pollEid = action.pollEid
                val answerPosition = action.position
                val modifiedAnswers = mutableListOf<AnswerModel>()
                val originalAnswers = pollAnswersRepository.get(pollEid)

                // answers should not be less than 2
                if (originalAnswers.size == 3) {
                    if (answerPosition == 0) {
                        modifiedAnswers.add(originalAnswers[1])
                    } else {
                        modifiedAnswers.add(originalAnswers[0])
                    }
                    if (answerPosition == 2) {
                        modifiedAnswers.add(originalAnswers[1])
                    } else {
                        modifiedAnswers.add(originalAnswers[2])
                    }
                } else {
                    originalAnswers.forEachIndexed { index, answer ->
                        if (index != answerPosition) {
                            modifiedAnswers.add(answer)
                        }
                    }
                }

                // Padding brings the list back to at least three rows ending in an empty one. The
                // padded list is what gets saved and emitted.
                val answers = getAnswersWithLastEmptyLine(modifiedAnswers)
                pollAnswersRepository.save(pollEid, answers)
                ComposeResult.RemoveAnswersSucceed(answers)
            }
        }

    /**
     * A position equal to the list size appends a new answer with a fresh eid; any other position
     * replaces that row's title. A null title is stored as an empty string. A position past the
     * end changes nothing but the list is still saved, and no placeholder is added here.
     */
    private val saveAnswerChangesProcessor =
        ObservableTransformer<ComposeAction.SaveAnswerChanges, ComposeResult> { actions ->
            actions.map { action ->
                val pollEid = action.pollEid
                val answerPosition = action.position
                val updatedTitle = action.title
                val modifiedAnswers: MutableList<AnswerModel> = mutableListOf()
                val originalAnswers = pollAnswersRepository.get(pollEid)

                // Adding the new item
                if (answerPosition == originalAnswers.size) {
                    modifiedAnswers.addAll(originalAnswers)
                    modifiedAnswers.add(
                        AnswerModel(
                            eid = PREFIX_NEW_ANSWER_EID + UUID.randomUUID().toString(),
                            title = updatedTitle ?: "",
                        ),
                    )
                } else {
                    // Updating the item
                    originalAnswers.forEachIndexed { index, answer ->
                        if (index == answerPosition) {
                            modifiedAnswers.add(
                                answer.copy(title = updatedTitle ?: ""),
                            )
                        } else {
                            modifiedAnswers.add(answer)
                        }
                    }
                }

                pollAnswersRepository.save(pollEid, modifiedAnswers)
                ComposeResult.SaveAnswerSucceed
            }
        }

    /**
     * A validation failure is emitted on its own and no use case runs. Otherwise the stream emits
     * PostPollStarted, then whatever the use case emits, and PostPollSucceed once it completes. An
     * error replaces the rest with PostPollFailed, after PostPollStarted has already been sent.
     */
    private val postPollProcessor =
        ObservableTransformer<ComposeAction.PostPoll, ComposeResult> { actions ->
            actions.flatMap { postPollAction ->
                val networkEid = postPollAction.networkEid
                val pollEid = postPollAction.pollEid
                val isEditingPoll = postPollAction.isEditingPoll

                val validationResult = validatePoll(pollEid)
                if (validationResult != null) return@flatMap Observable.just(validationResult)
                (
                    if (isEditingPoll) {
                        editPollUseCase.execute(networkEid, pollEid)
                    } else {
                        createPollUseCase.execute(networkEid, pollEid)
                    }
                    )
                    .toObservable<ComposeResult>()
                    .startWithItem(ComposeResult.PostPollStarted)
                    .concatWith(Observable.just(ComposeResult.PostPollSucceed(pollEid)))
                    .onErrorReturn {
                        ComposeResult.PostPollFailed
                    }
            }
        }

    /**
     * Asks for confirmation when the draft has a non-blank title or body, more than three answer
     * rows, or any non-blank answer. For example, three blank rows close the composer at once, but
     * four blank rows ask for confirmation.
     */
    private val closeComposerProcessor =
        ObservableTransformer<ComposeAction.CloseComposer, ComposeResult> { actions ->
            actions.map { action ->
                val pollEid = action.pollEid
                val savedModel = composePollRepository.get(pollEid)
                if (savedModel.title.isNotBlank() || savedModel.body?.isNotBlank() == true) {
                    return@map ComposeResult.ConfirmDiscardChanges
                }

                val answers = pollAnswersRepository.get(pollEid)
                if (answers.size > 3) return@map ComposeResult.ConfirmDiscardChanges

                answers.forEach { answer ->
                    if (answer.title.isNotBlank()) return@map ComposeResult.ConfirmDiscardChanges
                }

                ComposeResult.CloseComposer
            }
        }

    /**
     * A null title is stored as an empty string, while the body is stored as given, null included.
     * The saved model is emitted.
     */
    private val savePollChangesProcessor =
        ObservableTransformer<ComposeAction.SavePollChanges, ComposeResult> { actions ->
            actions.map { action ->
                val pollEid = action.pollEid
                val title = action.title.orEmpty()
                val body = action.body

                val existingModel = composePollRepository.get(pollEid)
                val updatedModel = existingModel.copy(title = title, body = body)
                composePollRepository.save(pollEid, updatedModel)

                ComposeResult.SavePollChangesSucceed(updatedModel)
            }
        }

    /**
     * Copies the given answers, treating null as empty, and pads them when there are fewer than
     * 25. Empty input gives three blank rows, [A, B] gives [A, B, blank], and [A, blank] gives [A,
     * blank, blank]. An immutable copy is returned.
     */
    private fun getAnswersWithLastEmptyLine(answers: List<AnswerModel>? = null): List<AnswerModel> {
        val modifiedAnswers = mutableListOf<AnswerModel>()
        answers?.also { modifiedAnswers.addAll(it) }

        // the last element is always an empty answer
        if (modifiedAnswers.size < 25) {
            modifiedAnswers.addLastEmptyAnswer()
        }
        return modifiedAnswers.toList()
    }

    /**
     * Keeps adding blank rows until the list has at least three and its last title is empty. A
     * list that already ends in an empty title and has three or more rows gets nothing.
     */
    private fun MutableList<AnswerModel>.addLastEmptyAnswer() {
        while (isEmpty() ||
            last().title.isNotEmpty() ||
            size < 3
        ) {
            add(AnswerModel(eid = PREFIX_NEW_ANSWER_EID + UUID.randomUUID().toString(), title = ""))
        }
    }

    /**
     * Returns null when the stored draft can be posted, otherwise the first failing check. The
     * checks run in order: recipient, then at least two non-blank answers plus a non-blank
     * question, then the character limits. Each answer is limited to 30 symbols and the question
     * to 80.
     */
    fun validatePoll(pollEid: String): ComposeResult.PollValidationFailed? {
        // Validate recipient
        val savedModel = composePollRepository.get(pollEid)

        if (savedModel.recipient == null) {
            return ComposeResult.PollValidationFailed(ValidationFailMotive.MissingRecipient)
        }

        val answers = pollAnswersRepository.get(pollEid)

        val answersIndexed = answers.withIndex()
        var emptyAnswersCount = 0
        var filledAnswersCount = 0
        var hasAnswerExceededCharLimit = false
        // The filled count is a running total, so the missing mark only reflects rows up to the
        // current one. The last row is the trailing placeholder.
        val remappedUiAnswersWithHighlights = answersIndexed.map { (index, item) ->
            val answerExceeded = item.title.symbolsCount() > 30

            // Remember if char limit was exceeded - one is enough.
            if (answerExceeded) hasAnswerExceededCharLimit = true

            // Count empty and filled answers
            val isEmptyAnswer = item.title.isBlank()
            // For example, rows [blank, A, blank] give two empty and one filled.
            if (isEmptyAnswer) emptyAnswersCount++ else filledAnswersCount++

            val isLastAnswer: Boolean = index == answersIndexed.count() - 1
            // In that example, row 0 is marked missing because no filled row precedes it. Row 2 is
            // not marked because it is the last row.
            InputAnswerUiModel(
                isLastItem = isLastAnswer,
                isMissing = filledAnswersCount < 2 && isEmptyAnswer && isLastAnswer.not(),
                isExceeded = answerExceeded,
                text = item.title,
            )
        }

        // validate question
        val hasQuestion = savedModel.title.isNotBlank()
        // Counts only non-blank rows. In the example above this is 3 minus 2, which is 1, so
        // MissingFields is returned.
        val answersCount = answers.size - emptyAnswersCount
        return if (answersCount < 2 || hasQuestion.not()) {
            ComposeResult.PollValidationFailed(
                ValidationFailMotive.MissingFields(
                    answers = remappedUiAnswersWithHighlights,
                    questionHasError = hasQuestion.not(),
                ),
            )
        } else {
            // These limits are checked only after the required fields pass, so a poll missing
            // fields never reports CharLimitExceeded.
            val isTitleHighlighted = savedModel.title.symbolsCount() > 80
            if (hasAnswerExceededCharLimit || isTitleHighlighted) {
                ComposeResult.PollValidationFailed(
                    ValidationFailMotive.CharLimitExceeded(
                        answers = remappedUiAnswersWithHighlights,
                        questionHasError = isTitleHighlighted,
                    ),
                )
            } else {
                null
            }
        }
    }

    /**
     * publish subscribes once to the upstream actions and shares them with every branch. LoadPoll
     * is routed to two transformers, so each LoadPoll produces a text result and an answers
     * result. Results from all branches reach the merged stream in the order they are produced.
     */
    override fun actionProcessor(): ObservableTransformer<in ComposeAction, out ComposeResult> {
        return ObservableTransformer<ComposeAction, ComposeResult> { actions ->
            actions.observeOn(ioScheduler)
                .publish { shared: Observable<ComposeAction> ->
                    Observable.merge(
                        listOf(
                            shared.ofType(ComposeAction.InitRecipient::class.java)
                                .compose(initRecipientGroupsProcessor),
                            shared.ofType(ComposeAction.LoadDefaultRecipient::class.java)
                                .compose(loadDefaultRecipientProcessor),
                            shared.ofType(ComposeAction.RemoveRecipient::class.java)
                                .compose(removeRecipientProcessor),
                            shared.ofType(ComposeAction.LoadRecipient::class.java)
                                .compose(loadRecipientProcessor),
                            shared.ofType(ComposeAction.InitPollAnswers::class.java)
                                .compose(initAnswersProcessor),
                            shared.ofType(ComposeAction.AddAnswer::class.java)
                                .compose(addAnswerProcessor),
                            shared.ofType(ComposeAction.RemoveAnswer::class.java)
                                .compose(removeAnswerProcessor),
                            shared.ofType(ComposeAction.SaveAnswerChanges::class.java)
                                .compose(saveAnswerChangesProcessor),
                            shared.ofType(ComposeAction.PostPoll::class.java)
                                .compose(postPollProcessor),
                            shared.ofType(ComposeAction.CloseComposer::class.java)
                                .compose(closeComposerProcessor),
                            shared.ofType(ComposeAction.SavePollChanges::class.java)
                                .compose(savePollChangesProcessor),
                            shared.ofType(ComposeAction.LoadPoll::class.java)
                                .compose(loadPollProcessor),
                            shared.ofType(ComposeAction.LoadPoll::class.java)
                                .compose(loadAnswersProcessor),
                        ),
                    )
                }
        }
    }
}
