/*
 * Turns a description of which users to load into the matching paged request. Each Params kind
 * carries a network, an offset, a page size and a collection key. getUsersFromApi dispatches on
 * the kind to the user or the chat service, and subclasses handle the Single it returns.
 */
package com.vallelix.usecase

import com.vallelix.api.ChatService
import com.vallelix.api.UserService
import com.vallelix.model.UsersCollectionResponse
import io.reactivex.rxjava3.core.Single

/** Loads a page of users of a network, a group, a chat, or given users. */
abstract class BaseUsersUseCaseRx(private val usersApi: UserService, private val chatsApi: ChatService) {

    /** collectionEid names the list the pages belong to; it doesn't depend on the page. */
    sealed class Params {
        abstract val networkEid: String
        abstract val offset: Int
        abstract val pageSize: Int
        /**
         * For example, Network("n1", null) gives "network:n1:" at any offset.
         */
        abstract val collectionEid: String

        data class Network(
            override val networkEid: String,
            val query: String?,
            override val offset: Int = 0,
            override val pageSize: Int = PAGE_SIZE,
        ) : Params() {
            override val collectionEid get() = "network:$networkEid:${query.orEmpty()}"
        }

        data class Group(
            override val networkEid: String,
            val groupEid: String,
            val keyword: String?,
            override val offset: Int = 0,
            override val pageSize: Int = PAGE_SIZE,
        ) : Params() {
            override val collectionEid get() = "group:$groupEid:${keyword.orEmpty()}"
        }

        data class ChatParticipants(override val networkEid: String, val chatEid: String, override val offset: Int = 0) : Params() {
            /**
             * Chat participants use the default page size.
             */
            override val pageSize get() = PAGE_SIZE
            override val collectionEid get() = "chat:$chatEid"
        }

        data class MultipleUsers(override val networkEid: String, val eids: Collection<String>) : Params() {
            /**
             * Given users form a single page: offset 0 and a page size equal to the number of
             * eids.
             */
            override val offset get() = 0
            override val pageSize get() = eids.size
            /**
             * Sorting makes the key independent of order: eids ["b", "a"] give "users:a,b".
             */
            override val collectionEid get() = "users:" + eids.sorted().joinToString(",")
        }
    }

    /**
     * Null queries and keywords are sent as "". The network request sends "" for three further
     * arguments. The request for given users sends the eids comma-joined in their own order, with
     * no offset or page size.
     */
    protected fun getUsersFromApi(params: Params): Single<UsersCollectionResponse> = when (params) {
        is Params.Network -> usersApi.getUsers(params.networkEid, "", "", "", params.query.orEmpty(), params.offset, params.pageSize)
        is Params.Group ->
            usersApi.getGroupMembers(params.networkEid, params.groupEid, params.keyword.orEmpty(), params.offset, params.pageSize)
        is Params.ChatParticipants -> chatsApi.getParticipants(params.networkEid, params.chatEid, "", params.offset, params.pageSize)
        is Params.MultipleUsers -> usersApi.getMultipleUsers(params.networkEid, params.eids.joinToString(","))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
