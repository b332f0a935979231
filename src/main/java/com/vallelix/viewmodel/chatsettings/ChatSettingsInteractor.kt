/*
 * Turns chat settings actions from the screen into a single stream of results. The public
 * transformer moves actions onto the IO scheduler, shares them, routes each action type to its own
 * transformer and merges every output back together. One-shot work, such as loading details,
 * editing the title or avatar, adding participants and navigation, turns failures into Error
 * results inside each inner stream, so the shared action stream keeps running. Two transformers
 * instead take only the first LoadHeader or LoadParticipants action and then keep emitting
 * whenever the stored chat, active user, participants or their presence change.
 */
package com.vallelix.viewmodel.chatsettings

import javax.inject.Inject
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.ChatService
import com.vallelix.api.models.AddParticipantsRequest
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.model.ApiObject
import com.vallelix.model.User
import com.vallelix.model.domain.UserModel
import com.vallelix.model.domain.toModel
import com.vallelix.service.Status
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.storage.repository.PresenceDndRepository
import com.vallelix.storage.repository.UserRepository
import com.vallelix.usecase.BaseUsersUseCaseRx
import com.vallelix.usecase.GetUserUseCase
import com.vallelix.usecase.LoadChatDetailsUseCase
import com.vallelix.usecase.LoadUsersUseCaseRx
import com.vallelix.usecase.UpdateChatTitleUseCase
import com.vallelix.usecase.UploadChatAvatarUseCase
import com.vallelix.util.combineLatestWithPair
import com.vallelix.util.concatWith
import com.vallelix.util.toCastedList
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import java.util.concurrent.TimeUnit

/**
 * timerScheduler drives only the 200 ms LoadingFinished delay and the 500 ms throttle, while
 * ioScheduler is where actions are observed and where participant id requests start.
 */
class ChatSettingsInteractor @Inject constructor(
    private val loadUsersUseCaseRx: LoadUsersUseCaseRx,
    private val getUserUseCase: GetUserUseCase,
    private val usersRepository: UserRepository,
    private val loadChatDetailsUseCase: LoadChatDetailsUseCase,
    private val chatRepository: ChatRepository,
    private val presenceDndRepository: PresenceDndRepository,
    private val chatApi: ChatService,
    private val updateChatTitleUseCase: UpdateChatTitleUseCase,
    private val uploadChatAvatarUseCase: UploadChatAvatarUseCase,
    @IoScheduler private val ioScheduler: Scheduler,
    @TimerScheduler private val timerScheduler: Scheduler
) : Interactor<ChatSettingsAction, ChatSettingsResult> {

    private val loadHeaderProcessor = ObservableTransformer<ChatSettingsAction.LoadHeader, ChatSettingsResult> {
        // switchMap disposes an unfinished load when a newer LoadHeader arrives. The error handler
        // sits after concatWith, so a failure emits Error and LoadingError and never reaches the
        // delayed LoadingFinished. On success, LoadingFinished follows 200 ms after the details
        // load completes.
        it.switchMap { action ->
            loadChatDetailsUseCase.execute(action.networkEid, action.chatEid)
                .toObservable<ChatSettingsResult>()
                .startWithItem(ChatSettingsResult.LoadingStarted)
                .concatWith(
                    Observable.just(ChatSettingsResult.LoadingFinished).delay(200, TimeUnit.MILLISECONDS, timerScheduler)
                )
                .onErrorResumeNext { error: Throwable ->
                    Observable.just(ChatSettingsResult.Error(error), ChatSettingsResult.LoadingError)
                }
        }
    }

    private val subscribeToHeaderProcessor = ObservableTransformer<ChatSettingsAction.LoadHeader, ChatSettingsResult> {
        // Only the first LoadHeader's chatEid is used, and later LoadHeader actions do not
        // resubscribe. filterSome drops empty values, so ChatLoaded first appears once both the
        // chat and the active user exist, and appears again on every change of either one.
        it.firstOrError()
            .flatMapObservable { action ->
                combineLatestWithPair(
                    chatRepository.observeChatByEid(action.chatEid).filterSome(),
                    usersRepository.observeActiveUser().filterSome()
                )
            }
            .map { (chat, currentUser) -> ChatSettingsResult.ChatLoaded(chat, currentUser) }
    }

    private val loadParticipantsProcessor =
        ObservableTransformer<ChatSettingsAction.LoadParticipants, ChatSettingsResult> {
            // The action's offset selects the page, and switchMap disposes an older page request
            // when a newer one arrives. This branch only reports whether more participants remain;
            // participant lists reach the screen through ParticipantsLoaded from
            // subscribeForParticipantsProcessor.
            it.map { action -> BaseUsersUseCaseRx.Params.ChatParticipants(action.networkEid, action.chatEid, action.offset) }
                .switchMap { params ->
                    loadUsersUseCaseRx.execute(params)
                        .map<ChatSettingsResult> { hasMore -> ChatSettingsResult.HasMoreChanged(hasMore) }
                        .toObservable()
                        .onErrorReturn { error -> ChatSettingsResult.Error(error) }
                }
        }

    private val navigateToUserProcessor =
        ObservableTransformer<ChatSettingsAction.NavigateToUser, ChatSettingsResult> {
            // flatMap lets several taps resolve concurrently, each emitting one result or Error.
            it.flatMap { action ->
                getUserUseCase
                    .observeUser(action.networkEid, action.userEid)
                    .map(User::toModel)
                    .map { user ->
                        if (user.userState == UserModel.UserState.ANONYMIZED) {
                            // An ANONYMIZED user yields a blocking result instead of a navigation
                            // target.
                            ChatSettingsResult.BlockNavigateToAnonymizedUser
                        } else {
                            ChatSettingsResult.NavigateToUser(user.eid)
                        }
                    }.onErrorReturn { error -> ChatSettingsResult.Error(error) }
                    .toObservable()
            }
        }

    /**
     * throttleFirst keeps the first action of each 500 ms window. For example, taps at 0, 200 and
     * 600 ms pass the actions at 0 and 600 ms. flatMapSingle does not cancel earlier requests, and
     * each response's eid objects are flattened to their eid values.
     */
    private val loadAllParticipantsEidsProcessor =
        ObservableTransformer<ChatSettingsAction.LoadAllParticipantsEids, ChatSettingsResult> { actions ->
            actions.throttleFirst(500, TimeUnit.MILLISECONDS, timerScheduler)
                .observeOn(ioScheduler)
                .flatMapSingle { action ->
                    chatApi.getAllParticipantsEids(action.networkEid, action.chatEid)
                        .map<ChatSettingsResult> { data -> ChatSettingsResult.ParticipantEidsLoaded(data.eids.map { it.eid }) }
                        .onErrorReturn { error -> ChatSettingsResult.Error(error) }
                }
        }

    private val subscribeForParticipantsProcessor =
        ObservableTransformer<ChatSettingsAction.LoadParticipants, ChatSettingsResult> { actions ->
            actions.firstOrError()
                .map { BaseUsersUseCaseRx.Params.ChatParticipants(it.networkEid, it.chatEid) }
                .flatMapObservable { params ->
                    val activeUser = usersRepository.observeActiveUser().filterSome()
                    // Each emitted user list is replaced by one combined presence stream, holding
                    // one (user, status, isDnd) triple per user in list order. switchMap drops the
                    // old presence subscriptions when the list changes. RxJava's combineLatest
                    // over an empty list completes without emitting, so an empty collection yields
                    // no ParticipantsLoaded for that emission.
                    val participants = usersRepository.observeUsersByCollection(params.collectionEid).switchMap { users ->
                        Observable.combineLatest(users.map { user ->
                            presenceDndRepository.observePresenceDndByUserEid(user.eid)
                                .map { (status, isDnd) -> Triple(user, status, isDnd) }
                        }) { it.toCastedList<Triple<UserModel, Status, Boolean>>() }
                    }
                    // Re-emits whenever the active user or any participant's presence changes. The
                    // later filter removes the current user, so users A, B and the current user
                    // become a list holding A and B.
                    combineLatestWithPair(activeUser, participants)
                }
                .map { (currentUser, participants) ->
                    ChatSettingsResult.ParticipantsLoaded(
                        currentUser = currentUser,
                        users = participants.filter { (user, _, _) -> user.eid != currentUser.eid }
                    )
                }
        }

    private val addParticipantsProcessor =
        ObservableTransformer<ChatSettingsAction.AddParticipants, ChatSettingsResult> {
            // flatMap runs overlapping add requests side by side. Each new user eid is sent as an
            // ApiObject tagged "user".
            it.flatMap { action ->
                val request = AddParticipantsRequest(action.usersToAdd.map { ApiObject(it, "user") })
                // The three steps run in order: add the participants, reload the chat details,
                // then feed a LoadParticipants action at offset 0 through
                // loadParticipantsProcessor, which yields HasMoreChanged for the first page. A
                // failure at any step becomes a single Error result.
                chatApi
                    .addParticipants(action.networkEid, action.chatEid, request)
                    // The chat's details are loaded again, so the header shows the new participant count.
                    .andThen(loadChatDetailsUseCase.execute(action.networkEid, action.chatEid))
                    .andThen(Observable.just(ChatSettingsAction.LoadParticipants(action.networkEid, action.chatEid, 0)))
                    .compose(loadParticipantsProcessor)
                    .onErrorReturn { error -> ChatSettingsResult.Error(error) }
            }
        }

    private val updateTitleProcessor =
        ObservableTransformer<ChatSettingsAction.UpdateTitle, ChatSettingsResult> {
            // Unlike loadHeaderProcessor, the error handler comes before startWithItem and
            // concatWith, so a failed update still passes through the concatWith step after Error
            // and LoadingError. switchMap disposes the subscription to an earlier update when a
            // new title arrives.
            it.switchMap { action ->
                updateChatTitleUseCase.execute(action.networkEid, action.chatEid, action.title)
                    .toObservable<ChatSettingsResult>()
                    .onErrorResumeNext { error: Throwable ->
                        Observable.just(ChatSettingsResult.Error(error), ChatSettingsResult.LoadingError)
                    }
                    .startWithItem(ChatSettingsResult.LoadingStarted)
                    .concatWith(ChatSettingsResult.LoadingFinished)
            }
        }

    private val uploadAvatarProcessor =
        ObservableTransformer<ChatSettingsAction.UploadAvatar, ChatSettingsResult> {
            // Same shape as updateTitleProcessor. A newer UploadAvatar action disposes the
            // subscription to the previous upload.
            it.switchMap { action ->
                uploadChatAvatarUseCase.execute(action.networkEid, action.chatEid, action.uri)
                    .toObservable<ChatSettingsResult>()
                    .onErrorResumeNext { error: Throwable ->
                        Observable.just(ChatSettingsResult.Error(error), ChatSettingsResult.LoadingError)
                    }
                    .startWithItem(ChatSettingsResult.LoadingStarted)
                    .concatWith(ChatSettingsResult.LoadingFinished)
            }
        }

    /**
     * publish makes every branch share a single subscription to the upstream actions. LoadHeader
     * and LoadParticipants each feed two branches, a loader that reacts to every action and a
     * subscription that uses only the first. Edit mode actions map straight to EditModeChanges
     * with false or true.
     */
    override fun actionProcessor(): ObservableTransformer<in ChatSettingsAction, out ChatSettingsResult> =
        ObservableTransformer<ChatSettingsAction, ChatSettingsResult> { actions ->
            actions.observeOn(ioScheduler)
                .publish { shared ->
                    Observable.merge<ChatSettingsResult>(
                        listOf(
                            shared.ofType(ChatSettingsAction.LoadHeader::class.java).compose(loadHeaderProcessor),
                            shared.ofType(ChatSettingsAction.LoadHeader::class.java).compose(subscribeToHeaderProcessor),
                            shared.ofType(ChatSettingsAction.LoadParticipants::class.java).compose(loadParticipantsProcessor),
                            shared.ofType(ChatSettingsAction.LoadParticipants::class.java).compose(subscribeForParticipantsProcessor),
                            shared.ofType(ChatSettingsAction.UpdateTitle::class.java).compose(updateTitleProcessor),
                            shared.ofType(ChatSettingsAction.LoadAllParticipantsEids::class.java).compose(loadAllParticipantsEidsProcessor),
                            shared.ofType(ChatSettingsAction.AddParticipants::class.java).compose(addParticipantsProcessor),
                            shared.ofType(ChatSettingsAction.FinishEditMode::class.java).map { ChatSettingsResult.EditModeChanges(false) },
                            shared.ofType(ChatSettingsAction.StartEditMode::class.java).map { ChatSettingsResult.EditModeChanges(true) },
                            shared.ofType(ChatSettingsAction.UploadAvatar::class.java).compose(uploadAvatarProcessor),
                            shared.ofType(ChatSettingsAction.NavigateToUser::class.java).compose(navigateToUserProcessor)
                        )
                    )
                }
        }
}
