package com.vallelix.controller.recipient

import com.vallelix.api.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.Network
import com.vallelix.model.RecipientGroup
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.hasPermission
import com.vallelix.model.toRecipientGroup
import com.vallelix.usecase.GetNetworkUseCase
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Loads and keeps the groups the user can post to in the current network, for the recipient pickers. Listeners
 * are always called later on the UI thread, never from inside the load call.
 */
@Singleton
class RecipientsHelper @Inject constructor(
    private val api: VallelixService,
    private val getNetworkUseCase: GetNetworkUseCase,
    @IoScheduler private val ioScheduler: Scheduler,
    @UiScheduler private val uiScheduler: Scheduler,
) {
    fun interface OnSuccessListener {
        fun onSuccess()
    }

    fun interface OnFailureListener {
        fun onFailure(error: Throwable)
    }

    class DefaultRecipient(val group: RecipientGroup?, val isSingleRecipient: Boolean)

    @Volatile private var networkEid: String? = null
    @Volatile private var groups: List<RecipientGroup> = emptyList()
    @Volatile private var localDepartments: List<RecipientGroup> = emptyList()
    private val loads = CompositeDisposable()

    /** Loads the user's groups of the network; the message type is applied when reading them. */
    @Suppress("UNUSED_PARAMETER")
    fun loadRecipientGroups(
        networkEid: String,
        messageType: MessageModel.Type,
        onSuccess: OnSuccessListener,
        onFailure: OnFailureListener,
    ) = load(networkEid, mapOf("scope" to "my_groups"), onSuccess, onFailure) {
        this.networkEid = networkEid
        groups = it
    }

    /** Loads the local departments below a business unit. */
    @Suppress("UNUSED_PARAMETER")
    fun loadLocalDepartments(
        networkEid: String,
        businessUnitEid: String?,
        messageType: MessageModel.Type,
        onSuccess: OnSuccessListener,
        onFailure: OnFailureListener,
    ) = load(networkEid, mapOf("type" to LOCAL_DEPARTMENT, "parent" to businessUnitEid.orEmpty()), onSuccess, onFailure) {
        localDepartments = it
    }

    /** The loaded groups the user may post this type of message to; UNKNOWN gives all. */
    fun getAllGroups(type: MessageModel.Type): List<RecipientGroup> = postable(groups, network(), type)

    fun getMyBusinessUnits(type: MessageModel.Type) = getAllGroups(type).filter { it.groupType == BUSINESS_UNIT }

    fun getMyDepartments(type: MessageModel.Type) = getAllGroups(type).filter { it.groupType == DEPARTMENT }

    fun getBasicGroups(type: MessageModel.Type) = getAllGroups(type).filter { it.groupType in BASIC_TYPES }

    fun getLocalDepartments(type: MessageModel.Type) = postable(localDepartments, network(), type)

    fun hasAppropriatePostToNetworkPermission(type: MessageModel.Type) = network()?.let { canPostToNetwork(it, type) } == true

    /** Forgets everything: on log out and network switch. */
    fun clearAll() {
        loads.clear()
        networkEid = null
        groups = emptyList()
        localDepartments = emptyList()
    }

    private fun network() = networkEid?.let(getNetworkUseCase::getNetwork)

    private fun load(
        networkEid: String,
        options: Map<String, String>,
        onSuccess: OnSuccessListener,
        onFailure: OnFailureListener,
        store: (List<RecipientGroup>) -> Unit,
    ) {
        loads.add(
            Single.fromCallable { fetchAll(networkEid, options) }
                .subscribeOn(ioScheduler)
                .observeOn(uiScheduler)
                .subscribe({ store(it); onSuccess.onSuccess() }, onFailure::onFailure),
        )
    }

    /** All pages of the groups matching options. */
    private fun fetchAll(networkEid: String, options: Map<String, String>): List<RecipientGroup> {
        val result = mutableListOf<RecipientGroup>()
        do {
            val page = api.getGroups(networkEid, PAGE_SIZE, result.size, options).execute().body()?.embedded?.groups.orEmpty()
            page.mapTo(result) { it.toRecipientGroup() }
        } while (page.size == PAGE_SIZE)
        return result
    }

    companion object {
        private const val PAGE_SIZE = 100
        private const val NETWORK = "network"
        private const val BUSINESS_UNIT = "business_unit"
        private const val DEPARTMENT = "department"
        private const val LOCAL_DEPARTMENT = "local_department"
        private val BASIC_TYPES = setOf("basic", "public", "restricted", "private", "secret")

        /**
         * The recipient a new message gets: the network (as a group of type "network") when the user may post
         * it there, else the first group they may post it to; null when there is none.
         */
        @JvmStatic
        fun getDefaultRecipientGroup(
            groups: List<RecipientGroup>,
            networkEid: String,
            getNetworkUseCase: GetNetworkUseCase,
            type: MessageModel.Type,
        ): DefaultRecipient? {
            val network = getNetworkUseCase.getNetwork(networkEid)
            if (network != null && canPostToNetwork(network, type)) {
                return DefaultRecipient(RecipientGroup(network.eid, NETWORK, network.name, groupType = NETWORK), false)
            }
            val postable = postable(groups, network, type)
            return postable.firstOrNull()?.let { DefaultRecipient(it, postable.size == 1) }
        }

        /** The group with this eid; it must be among groups. */
        @JvmStatic
        fun getGroup(groups: List<RecipientGroup>, eid: String?): RecipientGroup = groups.first { it.eid == eid }

        private fun Network.has(permission: String) = permission in permissions || hasPermission(permission)

        private fun canPostToNetwork(network: Network, type: MessageModel.Type) = network.has(
            when (type) {
                MessageModel.Type.POLL -> "post_polls_to_network"
                MessageModel.Type.NEWS -> "post_news"
                else -> "post_to_network"
            },
        )

        /** Groups need the type's group permission, unless the network lets the user post it to every group. */
        private fun postable(groups: List<RecipientGroup>, network: Network?, type: MessageModel.Type): List<RecipientGroup> {
            val (groupPermission, allGroupsPermission) = when (type) {
                MessageModel.Type.UNKNOWN -> return groups
                MessageModel.Type.POLL -> "post_poll" to "post_polls_to_all_groups"
                MessageModel.Type.NEWS -> "post_news" to "post_news_to_all_groups"
                else -> "post_message" to "post_updates_to_all_groups"
            }
            if (network?.has(allGroupsPermission) == true) return groups
            return groups.filter { it.hasPermission(groupPermission) }
        }
    }
}
