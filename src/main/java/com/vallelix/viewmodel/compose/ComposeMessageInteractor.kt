/*
 * Turns a stream of compose-screen actions into results for one message draft. actionProcessor
 * moves every action onto the IO scheduler, shares it with publish, and sends each action type to
 * its own transformer, merging all their outputs into one result stream. Typing-driven pipelines
 * (body save, URL detection, mention search) are debounced by 300 ms on the computation scheduler,
 * so only the last action after a pause is handled. The URL pipeline keeps state across actions in
 * urlFound and urlMetaEid, which decide whether new text needs a fresh link-preview load or an old
 * preview removed. Several transformers only write to repositories and emit no results.
 */
package com.vallelix.viewmodel.compose

import javax.inject.Inject
import com.vallelix.util.Logger
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.IoScheduler
import com.vallelix.extensions.safeSubSequence
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.RecipientModel
import com.vallelix.model.domain.RestrictableModel
import com.vallelix.model.domain.UserModel
import com.vallelix.storage.repository.ComposeRepository
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.UserRepository
import com.vallelix.usecase.BaseUsersUseCaseRx
import com.vallelix.usecase.GetUsersUseCaseRx
import com.vallelix.usecase.LoadDefaultRecipientUseCase
import com.vallelix.usecase.LoadMetaUrlUseCase
import com.vallelix.usecase.SendMessageUseCase
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.UpdateComposeMessageBodyUseCase
import com.vallelix.usecase.uploader.CancelUploadUseCase
import com.vallelix.usecase.uploader.StartUploadUseCase
import com.vallelix.usecase.uploader.UploadModel
import com.vallelix.usecase.uploader.UploadRepository
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Each private transformer below handles exactly one ComposeAction subtype and is wired in only
 * through actionProcessor, so a new action type needs both a transformer and a branch there.
 */
class ComposeMessageInteractor @Inject constructor(
    @IoScheduler private val scheduler: Scheduler,
    @ComputationScheduler private val computationScheduler: Scheduler,
    private val composeRepository: ComposeRepository,
    private val messageRepository: MessageRepository,
    private val loadMetaUrlUseCase: LoadMetaUrlUseCase,
    private val getUsersUseCase: GetUsersUseCaseRx,
    private val uploadUseCase: StartUploadUseCase,
    private val cancelUploadUseCase: CancelUploadUseCase,
    private val sendMessageUseCase: SendMessageUseCase,
    private val updateComposeMessageBodyUseCase: UpdateComposeMessageBodyUseCase,
    private val loadDefaultRecipientUseCase: LoadDefaultRecipientUseCase,
    private val groupRepository: GroupRepository,
    private val userRepository: UserRepository,
    private val stringProvider: StringProvider,
    private val uploadRepository: UploadRepository,
) : Interactor<ComposeAction, ComposeResult> {

    /**
     * Last URL detected in the draft text, written on the debounce path and cleared from the
     * meta-load error path, so it is marked volatile for cross-thread visibility.
     */
    @Volatile
    private var urlFound: String? = null

    /**
     * Eid of the last link meta saved to the draft, used to delete that meta when the URL
     * disappears from the text.
     */
    @Volatile
    private var urlMetaEid: String? = null

    /**
     * flatMap keeps every LoadData subscription alive, so each load keeps emitting MessageLoaded
     * whenever the repository emits a new version of the draft.
     */
    private val loadMessageProcessor = ObservableTransformer<ComposeAction.LoadData, ComposeResult> { actions ->
        actions.flatMap { action ->
            composeRepository.observeById(
                messageId = action.messageEid,
                messageType = action.messageType,
                conversationEid = action.recipientEid,
                otherUserEid = action.otherUserEid,
            ).map { message ->
                ComposeResult.MessageLoaded(message)
            }
        }
    }

    /**
     * The filter passes text only when the URL changed: with urlFound "a.com", text holding
     * "b.com" passes, text still holding "a.com" is dropped, and text with no URL passes only
     * while urlFound is non-null.
     */
    private val checkUrlProcessor = ObservableTransformer<ComposeAction.CheckUrl, ComposeResult> { actions ->
        actions.debounce(300, TimeUnit.MILLISECONDS, computationScheduler)
            .map { action -> Triple(action.messageEid, findUrl(action.text), action.messageType) }
            .filter { (_, newUrl, _) -> (newUrl != null && newUrl != urlFound) || (newUrl == null && urlFound != null) }
            .doOnNext { (messageEid, newUrl, _) ->
                if (newUrl != null) {
                    // Recorded before the meta load starts, so later keystrokes that keep the same
                    // URL are filtered out even while that load is still running.
                    urlFound = newUrl
                } else {
                    // The URL was removed from the text, so the previously stored preview is
                    // deleted from the draft as well.
                    urlFound = null
                    urlMetaEid?.let { composeRepository.deleteUrlMeta(messageEid, it) }
                }
            }
            .switchMap { (messageEid, url, messageType) ->
                if (url == null) {
                    // Emitting UrlMetaFinished here ends any loading state the UI may be showing.
                    Observable.just(ComposeResult.UrlMetaFinished)
                } else {
                    // switchMap disposes an in-flight meta load as soon as a different URL is
                    // detected, so an older preview cannot be saved after a newer one.
                    val loadMeta = loadMetaUrlUseCase.execute(url)
                        .doOnSuccess {
                            // Only GIF meta should be stored on comment
                            if (messageType != MessageModel.Type.COMMENT || it.urlType == "gif") {
                                // For comments, only metas whose urlType is "gif" are saved; any
                                // type is saved for other message types, and only saved metas
                                // update urlMetaEid.
                                composeRepository.addUrlMeta(messageEid, it)
                                urlMetaEid = it.eid
                            }
                        }
                        .ignoreElement()
                        .toObservable<ComposeResult>()
                        .startWithItem(ComposeResult.UrlMetaLoadingStarted(messageType != MessageModel.Type.COMMENT))
                    // UrlMetaFinished follows only after the load completes; on failure urlFound
                    // is reset so the same URL is tried again on the next edit, and the error
                    // becomes UrlMetaFinished so the pipeline is not terminated.
                    loadMeta.concatWith(ComposeResult.UrlMetaFinished).doOnError {
                        //allow to use this url in future even if failed to get a meta
                        urlFound = null
                    }.onErrorReturnItem(ComposeResult.UrlMetaFinished)
                }
            }
    }

    /**
     * switchMap drops the previous recipient's observation, so only the latest recipient drives
     * ShowUIChanged.
     */
    private val checkAllowedToPostCommentsProcessor = ObservableTransformer<ComposeAction.UpdateRecipient, ComposeResult> { actions ->
        actions.switchMap { action ->
            if (action.recipientType == RecipientModel.Type.MESSAGE) {
                // For a message recipient the flag follows the stored message: true only while its
                // restriction state has comments enabled and is not locked.
                messageRepository.observeByEid(action.recipientEid).filterSome()
                    .map { message ->
                        (message as? RestrictableModel)?.restrictionState
                            ?.let { !it.isCommentsDisabled && !it.isLocked }
                    }
                    .map { ComposeResult.ShowUIChanged(it!!) }
            } else {
                // Every non-message recipient always allows posting.
                Observable.just(ComposeResult.ShowUIChanged(true))
            }
        }
    }

    /**
     * After the debounce only the last body in a burst is persisted; this branch emits no results
     * and doOnError logs without consuming the error.
     */
    private val updateBodyProcessor = ObservableTransformer<ComposeAction.BodyChanged, ComposeResult> { actions ->
        actions.debounce(300, TimeUnit.MILLISECONDS, computationScheduler)
            .flatMapCompletable { action ->
                updateComposeMessageBodyUseCase.execute(action.messageEid, action.text)
            }
            .doOnError(::updateBodyErrorLogger)
            .toObservable<ComposeResult>()
    }

    /**
     * The message is read once per action to get its current recipients, which choose between
     * group and network user search.
     */
    private val checkMentionsProcessor = ObservableTransformer<ComposeAction.CheckMentions, ComposeResult> { actions ->
        actions.debounce(300, TimeUnit.MILLISECONDS, computationScheduler)
            //this is a hack to get message.recipients values
            .flatMapSingle { action ->
                composeRepository.observeMessageByEid(action.messageEid)
                    .firstOrError()
                    .map { message -> Pair(message, action) }
            }
            .switchMap { (message, action) ->
                val endIndex = action.start + action.count
                // endIndex is the end of the changed range, roughly the caret. For "hi @jo" with
                // start 5 and count 1, endIndex is 6, atIndex is 3 and the query below is "jo".
                val atIndex = action.text.safeSubSequence(0, endIndex).toString().lastIndexOf('@')
                // No '@' before the caret means there is no mention in progress.
                if (atIndex < 0) {
                    Observable.just(ComposeResult.ClearSuggestions)
                } else {
                    val query = action.text.safeSubSequence(atIndex + 1, endIndex).toString()
                    // A line break between '@' and the caret means the caret is no longer in that
                    // mention.
                    if (query.contains("\n")) {
                        Observable.just(ComposeResult.ClearSuggestions)
                    } else {
                        // Only the first recipient is checked; a group recipient gets group-first
                        // suggestions, anything else searches the whole network.
                        val recipient = message.recipients.firstOrNull()
                        val users: Single<List<UserModel>> =
                            if (recipient != null && recipient.type == RecipientModel.Type.GROUP) {
                                loadMentionsForGroup(action.networkEid, recipient.eid, query)
                            } else {
                                getUsersUseCase.execute(BaseUsersUseCaseRx.Params.Network(action.networkEid, query, 0, MENTIONS_SIZE))
                            }
                        // A failed search completes without emitting, keeping the previous
                        // suggestions, and switchMap cancels stale searches when a newer keystroke
                        // arrives.
                        users.map { ComposeResult.SuggestionsLoaded(it, atIndex, endIndex) }
                            .toMaybe()
                            .onErrorComplete()
                            .toObservable()
                    }
                }
            }
    }

    /**
     * After the upload starts, its record is observed and only the Failed state produces output:
     * the failed upload is cancelled first, then UploadFailed is emitted. Progress and success
     * emit nothing here.
     */
    private val uploadFileProcessor = ObservableTransformer<ComposeAction.UploadFile, ComposeResult> { actions ->
        actions.flatMap { action ->
            uploadUseCase.execute(
                action.uri,
                action.networkEid,
                action.messageEid,
                action.uploadType,
            )
                .flatMapObservable { uploadRepository.observeUploadById(it) }
                .filterSome()
                .filter { model -> model.state == UploadModel.State.Failed }
                .flatMapSingle { model ->
                    cancelUploadUseCase.execute(model.id)
                        .toSingleDefault(model)
                }
                .map { model -> ComposeResult.UploadFailed(model) }
        }
    }

    /**
     * Cancels the upload by id and emits no results.
     */
    private val deleteUploadProcessor = ObservableTransformer<ComposeAction.DeleteUpload, ComposeResult> { actions ->
        actions.flatMapCompletable { cancelUploadUseCase.execute(it.uploadId) }
            .toObservable()
    }

    /**
     * Deletion runs as a side effect and the branch emits no results.
     */
    private val deleteAttachmentProcessor = ObservableTransformer<ComposeAction.DeleteAttachment, ComposeResult> { actions ->
        actions.flatMapCompletable { action ->
            Completable.fromCallable { composeRepository.deleteAttachment(action.messageEid, action.attachmentEid) }
        }
            .toObservable()
    }

    /**
     * Removes a meta chosen by the user; it does not touch urlFound or urlMetaEid.
     */
    private val deleteUrlMetaProcessor = ObservableTransformer<ComposeAction.DeleteUrlMeta, ComposeResult> { actions ->
        actions.flatMapCompletable { action ->
            Completable.fromCallable { composeRepository.deleteUrlMeta(action.messageEid, action.metaEid) }
        }
            .toObservable()
    }

    /**
     * The body is saved first because updateBodyProcessor is debounced and may not yet hold the
     * latest text when Send arrives.
     */
    private val sendMessageProcessor = ObservableTransformer<ComposeAction.Send, ComposeResult> { actions ->
        actions.flatMap { action ->
            val send = updateComposeMessageBodyUseCase.execute(
                action.messageEid,
                action.text,
            )
                .andThen(
                    sendMessageUseCase.execute(
                        action.networkEid,
                        action.messageEid,
                        action.isEdit,
                        action.news,
                    ),
                )
                .toObservable<ComposeResult>()
                .startWithItem(ComposeResult.SendStarted)
            // The flow is SendStarted, then SendFinished after the send completes; any failure in
            // saving or sending becomes SendFailed, and flatMap keeps each Send independent.
            send.concatWith(ComposeResult.SendFinished)
                .onErrorReturn { ComposeResult.SendFailed(it) }
        }
    }

    /**
     * Deletes the whole draft and emits no results.
     */
    private val discardChangesProcessor = ObservableTransformer<ComposeAction.DiscardChanges, ComposeResult> { actions ->
        actions.flatMapCompletable { action ->
            Completable.fromCallable { composeRepository.deleteMessage(action.messageEid) }
        }
            .toObservable()
    }

    /**
     * Tries recipient sources in order and saves the first one found: the action's own typed
     * recipient, then a default or empty-network recipient, then a user, then a group. Each step
     * maps to Unit so a later switchIfEmpty runs only when every earlier step was empty.
     */
    private val updateRecipientProcessor = ObservableTransformer<ComposeAction.UpdateRecipient, ComposeResult> { actions ->
        actions.flatMapCompletable { action ->
            val loadRecipient: Maybe<Unit> = Maybe
                .fromCallable<RecipientModel> {
                    // A null recipientType makes this Maybe empty, handing over to the next
                    // source.
                    val type = action.recipientType ?: return@fromCallable null
                    RecipientModel(
                        eid = action.recipientEid,
                        type = type,
                        name = action.recipientName,
                    )
                }
                .doOnSuccess { composeRepository.saveRecipient(action.messageEid, it) }
                .map { Unit } //explicitly map to Unit, so to prevent used recipient being saved further
                .switchIfEmpty(
                    Maybe.fromCallable<RecipientModel> {
                        // Defaults apply only when the chosen recipient is the network itself;
                        // otherwise this step is empty and the user or group lookup follows.
                        if (action.networkEid != action.recipientEid) return@fromCallable null
                        //if recipient is network, let's find out a default one
                        if (action.shouldFindDefault) {
                            // blockingGet waits on the current thread, the IO scheduler set in
                            // actionProcessor, and yields null when the use case returns nothing,
                            // leaving this step empty.
                            loadDefaultRecipientUseCase.execute(
                                action.networkEid,
                                action.messageType,
                            ).blockingGet()?.let { defaultRecipient ->
                                val first = defaultRecipient.first
                                // A default result without a first recipient also leaves this step
                                // empty.
                                if (first != null) {
                                    // A network-typed default shows the localized network name
                                    // instead of its stored name.
                                    val recipientName = when {
                                        first.type == RecipientModel.Type.NETWORK.type ->
                                            stringProvider.networkRecipientName
                                        else -> {
                                            first.name
                                        }
                                    }
                                    // The raw type is matched against the enum's type values,
                                    // falling back to NETWORK when no entry matches.
                                    val recipientTypeEnum =
                                        RecipientModel.Type.values()
                                            .firstOrNull { it.type == first.type }
                                            ?: RecipientModel.Type.NETWORK
                                    RecipientModel(
                                        eid = first.eid,
                                        type = recipientTypeEnum,
                                        name = recipientName,
                                    )
                                } else {
                                    null
                                }
                            }
                        } else {
                            //otherwise, it is empty network
                            RecipientModel(
                                eid = action.networkEid,
                                type = RecipientModel.Type.NETWORK,
                                name = stringProvider.networkRecipientName,
                            )
                        }
                    }
                        .doOnSuccess { composeRepository.saveRecipient(action.messageEid, it) }
                        .map { Unit } //explicitly map to Unit, so to prevent used recipient being saved again
                )
            // Reached only when no recipient was saved above; the user lookup runs first and the
            // group lookup only if no user exists with that eid.
            loadRecipient
                //if there was no recipient available, try load user first
                .switchIfEmpty(
                    userRepository.observeUserByEid(action.recipientEid).firstOrError()
                        .filterSome()
                        .doOnSuccess { user ->
                            composeRepository.saveRecipient(action.messageEid, user)
                        }
                        .map { Unit } //explicitly make sure no save is performed after
                )
                // and in other case, try load group
                .switchIfEmpty(
                    groupRepository.observeGroup(action.recipientEid).firstElement()
                        .filterSome()
                        .doOnSuccess { group ->
                            composeRepository.saveRecipient(action.messageEid, group)
                        }
                        .map { Unit } //explicitly make sure no save is performed after
                )
                .ignoreElement()
        }
            .doOnError(::updateRecipientErrorLogger)
            .toObservable()
    }

    /**
     * publish subscribes to the upstream once and shares it across all branches. UpdateRecipient
     * feeds two branches, one saving the recipient and one updating ShowUIChanged, and
     * ClearSuggestions is mapped straight to its result.
     */
    override fun actionProcessor(): ObservableTransformer<in ComposeAction, out ComposeResult> {
        return ObservableTransformer { actions ->
            actions.observeOn(scheduler).publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(ComposeAction.LoadData::class.java).compose(loadMessageProcessor),
                        shared.ofType(ComposeAction.CheckUrl::class.java).compose(checkUrlProcessor),
                        shared.ofType(ComposeAction.BodyChanged::class.java).compose(updateBodyProcessor),
                        shared.ofType(ComposeAction.CheckMentions::class.java).compose(checkMentionsProcessor),
                        shared.ofType(ComposeAction.UploadFile::class.java).compose(uploadFileProcessor),
                        shared.ofType(ComposeAction.DeleteAttachment::class.java).compose(deleteAttachmentProcessor),
                        shared.ofType(ComposeAction.DeleteUrlMeta::class.java).compose(deleteUrlMetaProcessor),
                        shared.ofType(ComposeAction.DeleteUpload::class.java).compose(deleteUploadProcessor),
                        shared.ofType(ComposeAction.Send::class.java).compose(sendMessageProcessor),
                        shared.ofType(ComposeAction.UpdateRecipient::class.java).compose(updateRecipientProcessor),
                        shared.ofType(ComposeAction.UpdateRecipient::class.java).compose(checkAllowedToPostCommentsProcessor),
                        shared.ofType(ComposeAction.DiscardChanges::class.java).compose(discardChangesProcessor),
                        shared.ofType(ComposeAction.ClearSuggestions::class.java).map { ComposeResult.ClearSuggestions },
                    ),
                )
            }
        }
    }

    /**
     * Both loggers only report a warning; doOnError leaves the error in the stream.
     */
    private fun updateBodyErrorLogger(throwable: Throwable) =
        Logger.reportWarning(TAG, "Failed to update the draft body", throwable)

    private fun updateRecipientErrorLogger(throwable: Throwable) =
        Logger.reportWarning(TAG, "Failed to update the draft recipient", throwable)

    /**
     * Group members fill the list first, up to MENTIONS_SIZE. With 3 group users, 2 network users
     * are requested, and if one of them is already in the group list, distinctBy leaves 4. A
     * failed query counts as an empty list.
     */
    private fun loadMentionsForGroup(networkEid: String, groupEid: String, keyword: String): Single<List<UserModel>> =
        getUsersUseCase.execute(BaseUsersUseCaseRx.Params.Group(networkEid, groupEid, keyword, 0, MENTIONS_SIZE))
            .onErrorReturn { emptyList() }
            .flatMap { users ->
                if (users.size == MENTIONS_SIZE) {
                    // A full group page needs no network users.
                    Single.just(users)
                } else {
                    // fill up the remaining slots with network users, group users first
                    getUsersUseCase.execute(
                        BaseUsersUseCaseRx.Params.Network(
                            networkEid, keyword, 0, MENTIONS_SIZE - users.size,
                        ),
                    )
                        .onErrorReturn { emptyList() }
                        .map { networkUsers -> (users + networkUsers).distinctBy { it.eid } }
                }
            }

    companion object {
        /**
         * Logging tag used by both error loggers.
         */
        private const val TAG = "ComposeMessageInteractor"
        private val checkUrlPattern = Pattern.compile("(?i)(?:https?://|www[.])[^\\s]+[^\\s,.:;!?\"')]")
        /**
         * Upper bound on mention suggestions, used for page sizes and the group-fill check.
         */
        const val MENTIONS_SIZE = 5

        /**
         * Only the first URL in the text is returned; later URLs are ignored.
         */
        private fun findUrl(sequence: CharSequence): String? {
            val matcher = checkUrlPattern.matcher(sequence)
            return if (matcher.find()) {
                matcher.group()
            } else {
                null
            }
        }
    }
}
