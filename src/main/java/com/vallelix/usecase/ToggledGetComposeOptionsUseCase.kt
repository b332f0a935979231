/*
 * Builds the list of compose options a timeline offers, picking one of three postable-types
 * endpoints by comparing the container id with the network id and the active user id. The message
 * type strings in the response become options. On a user timeline, a private message option may be
 * added after checking the profile user's state, the active user and the network's features. Work
 * runs on the IO scheduler, and errors are logged as warnings and still reach the subscriber.
 */
package com.vallelix.usecase

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.PostableTypesService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.PostableTypes
import com.vallelix.model.domain.UserModel
import com.vallelix.model.domain.toModel
import com.vallelix.storage.repository.UserRepository
import com.vallelix.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class ToggledGetComposeOptionsUseCase @Inject constructor(
    private val postableTypesService: PostableTypesService,
    private val userRepositoryRx: UserRepository,
    private val getUserUseCase: GetUserUseCase,
    private val getNetworkUseCase: GetNetworkUseCase,
    @IoScheduler private val ioScheduler: Scheduler
) {
    /**
     * Observable.defer runs the id comparisons and the service call again for each subscription.
     * For example, when containerEid equals activeUsersEid, the user-timeline endpoint is called
     * with both ids.
     */
    fun execute(
        networkEid: String,
        activeUsersEid: String?,
        containerEid: String
    ): Observable<List<ComposeOption>> = Observable.defer {
        val isNetworkTimeline = containerEid == networkEid
        val isUserTimeline = containerEid == activeUsersEid

        // The user timeline is checked first, so a container id that equals both ids takes the
        // user branch. A null activeUsersEid never matches, because containerEid is non-null.
        when {
            isUserTimeline -> postableTypesService.getUserTimelinePostableTypes(networkEid, containerEid)
            isNetworkTimeline -> postableTypesService.getNetworkTimelinePostableTypes(networkEid)
            else -> postableTypesService.getGroupTimelinePostableTypes(networkEid, containerEid)
        }.subscribeOn(ioScheduler)
            .observeOn(ioScheduler)
            .map { mapToComposeOptions(it) }
            .flatMap { options ->
                // On a user timeline the private message option, when offered, follows the others
                if (isUserTimeline) {
                    getPrivateMessageOption(networkEid, containerEid)
                        .map { optional ->
                            if (optional is Some) options + optional.value else options
                        }
                } else {
                    Single.just(options)
                }
            }
            .toObservable()
            .doOnError {
                Logger.reportWarning("GetPostableTypesUseCase", throwable = it)
            }
    }

    /**
     * Emits None when the profile user is anonymized, when the active user is viewing their own
     * profile, or when the network has no features or private messages are disabled. Otherwise it
     * emits the private message option.
     */
    private fun getPrivateMessageOption(networkEid: String, containerEid: String): Single<Optional<ComposeOption>> {
        return getUserUseCase.observeUser(networkEid, containerEid).map {
            it.toModel().userState
        }.flatMap { userState ->
            if (userState == UserModel.UserState.ANONYMIZED) {
                // no private messages for anonymized users
                Single.just(None)
            } else {
                // Waits for the first present active user and fails if the stream completes
                // without one.
                userRepositoryRx.observeActiveUser().filterSome().firstOrError()
                    .map { activeUser ->
                        val isActiveUserTheProfileUser = activeUser.eid == containerEid
                        val network = getNetworkUseCase.getNetwork(networkEid)!!
                        val features = network.features
                        // A network without a features object is treated as having private
                        // messages disabled.
                        val messagesFeatureActive = features != null && features.privateMessagesEnabled

                        if (!isActiveUserTheProfileUser && messagesFeatureActive) {
                            Some(ComposeOption.ComposePrivateMessage)
                        } else {
                            None
                        }
                    }
            }
        }
    }

    /**
     * Keeps the order of the response and drops unknown strings. For example, ["poll", "video",
     * "update"] becomes [ComposePoll, ComposeUpdate].
     */
    private fun mapToComposeOptions(postableTypes: PostableTypes): List<ComposeOption> {
        return postableTypes.messageTypes.mapNotNull {
            when (it) {
                "update" -> ComposeOption.ComposeUpdate
                "news" -> ComposeOption.ComposeNews
                "poll" -> ComposeOption.ComposePoll
                else -> null
            }
        }
    }
}
