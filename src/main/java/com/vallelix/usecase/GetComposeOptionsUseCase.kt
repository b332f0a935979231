/*
 * Works out which compose options to offer for a container in a network by turning permission
 * checks into a list of ComposeOption values. execute picks one of three paths, and each path
 * feeds four Boolean flags into getComposeOptions, which also gates polls and private messages on
 * the network's feature switches. The user and group paths first reduce their permissions to one
 * String that is read with contains. Only the user path can set the start-chat flag, through the
 * START_CHAT marker that getUserPermissions appends. Errors in either path's chain are logged
 * under TAG before they reach the subscriber.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.hasPermission
import com.vallelix.model.Network
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.toModel
import com.vallelix.model.domain.UserModel
import com.vallelix.storage.repository.UserRepository
import com.vallelix.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

/**
 * This use case is responsible for getting the available compose options and fetching the relevant permissions
 * according to the [containerEid] type.
 * If [containerEid] is the [networkEid] it gets the groups and the network permissions to check which global
 * permissions the user has.
 * If [containerEid] is the [userEid], it gets the current user and the user permissions. "START_CHAT" and "post_message"
 * (chat feature) permissions depend on the current network permissions and whether the other user is the active one.
 * Otherwise [containerEid] is a group eid, and it gets the current group and the group permissions.
 */
class GetComposeOptionsUseCase @Inject constructor(
    private val initRecipientGroupsUseCase: InitRecipientGroupsUseCase,
    private val loadRecipientUseCase: LoadRecipientUseCase,
    private val userRepositoryRx: UserRepository,
    private val getNetworkUseCase: GetNetworkUseCase,
    private val getUserUseCase: GetUserUseCase,
    @IoScheduler private val ioScheduler: Scheduler
) {
    fun execute(
        networkEid: String,
        userEid: String?,
        containerEid: String,
    ): Observable<List<ComposeOption>> {
        // Everything runs inside Observable.defer, so the network lookup and the flags below are
        // fresh for each subscriber. A null network from getNetwork makes the non-null assertion
        // throw, and defer delivers that as an error. The network path can emit again whenever the
        // group source emits, while the user and group paths emit one list at most.
        return Observable.defer {
            val isNetwork = containerEid == networkEid
            val isUser = containerEid == userEid
            val network = getNetworkUseCase.getNetwork(networkEid)!!
            // These flags are captured and reassigned inside the map lambdas rather than passed
            // along. The network path never sets the start-chat flag and always passes false.
            var hasPollPermission = false
            var hasUpdatePermission = false
            var hasNewsPermission = false
            var hasStartChatPermission = false
            if (isNetwork) {
                initRecipientGroupsUseCase.execute(
                    networkEid,
                    MessageModel.Type.UNKNOWN
                )
                    .subscribeOn(ioScheduler)
                    .observeOn(ioScheduler)
                    .map { groups ->
                        hasPollPermission = network.permissions.contains("post_polls_to_all_groups") ||
                                network.permissions.contains("post_polls_to_network")

                        hasUpdatePermission = network.permissions.contains("post_updates_to_all_groups") ||
                                network.permissions.contains("post_to_network")

                        hasNewsPermission = network.permissions.contains("post_news_to_all_groups") ||
                                network.permissions.contains("post_news")
                        // The network-wide permissions are recomputed on each emission. Only flags
                        // that are still false are looked up per group, and a flag that turns true
                        // stays true because it is no longer reassigned. The loop stops once all
                        // three are true, for example poll from the network, update from the first
                        // group and news from the third.
                        if (!hasPollPermission || !hasUpdatePermission || !hasNewsPermission) {
                            for (group in groups) {
                                if (!hasPollPermission) {
                                    hasPollPermission = group.hasPermission("post_poll")
                                }
                                if (!hasUpdatePermission) {
                                    hasUpdatePermission = group.hasPermission("post_message")
                                }
                                if (!hasNewsPermission) {
                                    hasNewsPermission = group.hasPermission("post_news")
                                }
                                if (hasPollPermission && hasUpdatePermission && hasNewsPermission) {
                                    break
                                }
                            }
                        }
                        getComposeOptions(
                            network,
                            hasPollPermission,
                            hasUpdatePermission,
                            hasNewsPermission,
                            false
                        )
                    }
                    .doOnError { Logger.reportWarning(TAG, throwable = it) }
            } else {
                val single = if (isUser) {
                    getUserPermissions(networkEid, containerEid, network)
                } else {
                    getGroupPermissions(networkEid, containerEid)
                }
                // The permission String is matched by substring, so the user path's combined value
                // "post_messageSTART_CHAT" sets both the update flag and the start-chat flag.
                single
                    .map { permissions ->
                        hasUpdatePermission = permissions.contains("post_message")
                        hasPollPermission = permissions.contains("post_poll")
                        hasNewsPermission = permissions.contains("post_news")
                        hasStartChatPermission = permissions.contains(START_CHAT_LOCAL_PERM)
                        getComposeOptions(
                            network,
                            hasPollPermission,
                            hasUpdatePermission,
                            hasNewsPermission,
                            hasStartChatPermission
                        )
                    }
                    .toObservable()
                    .doOnError { Logger.reportWarning(TAG, throwable = it) }
            }
        }
    }

    private fun getGroupPermissions(
        networkId: String,
        containerEid: String
    ): Single<String> {
        return loadRecipientUseCase.execute(
            networkId,
            containerEid,
            MessageModel.Type.UNKNOWN
        )
            //Here we take the first and don't subscribe for future container changes.
            .toSingle()
            .map {
                // Missing end-user metadata or a missing permission value becomes an empty String,
                // which leaves every flag false.
                it!!.endUserMetadata?.permissions ?: ""
            }
    }

    private fun getUserPermissions(
        networkId: String,
        containerEid: String,
        network: Network
    ): Single<String> {
        return getUserUseCase.observeUser(networkId, containerEid)
            .map { it.toModel().userState }
            .flatMap {
                // An anonymized user gets an empty permission String, so no option is offered for
                // them.
                if (it == UserModel.UserState.ANONYMIZED) {
                    Single.just("")
                } else {
                    userRepositoryRx.observeActiveUser()
                        .filterSome()
                        //Here we take the first and don't subscribe for future active user changes.
                        .firstOrError()
                        .map {
                            // Example: on a network without "access_network_users", a user other
                            // than the active one gets "" plus START_CHAT, so only a private
                            // message can be offered. The active user always keeps "post_message"
                            // without START_CHAT, which gives only an update.
                            var permissions = "post_message"
                            val isInactiveNetwork = !network.hasPermission("access_network_users")
                            val isActiveUser = it.eid == containerEid
                            if (isInactiveNetwork && !isActiveUser) {
                                permissions = ""
                            }
                            if (!isActiveUser) {
                                permissions += START_CHAT_LOCAL_PERM
                            }
                            permissions
                        }
                }
            }
    }

    /**
     * Options are added in a fixed order: poll, update, news, then private message. Polls and
     * private messages also need the matching network feature, so a null network or missing
     * features drops both.
     */
    private fun getComposeOptions(
        network: Network?,
        hasPollPermission: Boolean,
        hasUpdatePermission: Boolean,
        hasNewsPermission: Boolean,
        hasStartChatPermission: Boolean
    ): List<ComposeOption> {
        val composeOptions = mutableListOf<ComposeOption>()
        val features = network?.features
        if (hasPollPermission && features?.pollsEnabled == true) {
            composeOptions.add(ComposeOption.ComposePoll)
        }
        if (hasUpdatePermission) {
            composeOptions.add(ComposeOption.ComposeUpdate)
        }
        if (hasNewsPermission) {
            composeOptions.add(ComposeOption.ComposeNews)
        }
        val offersPrivateMessage = hasStartChatPermission && features?.privateMessagesEnabled == true
        if (offersPrivateMessage) {
            composeOptions.add(ComposeOption.ComposePrivateMessage)
        }
        return composeOptions
    }

    companion object {
        /**
         * Marker that getUserPermissions appends to the permission String and that execute checks
         * to set the start-chat flag.
         */
        const val START_CHAT_LOCAL_PERM = "START_CHAT"
        private const val TAG = "GetComposeOptionsUseCase"
    }
}
