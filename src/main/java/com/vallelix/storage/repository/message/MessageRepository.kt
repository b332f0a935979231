package com.vallelix.storage.repository.message

import com.vallelix.model.ApiResponse
import com.vallelix.model.Message
import com.vallelix.model.api.request.EditedMessageRequest
import com.vallelix.model.api.request.NewMessageRequest
import com.vallelix.model.domain.HasStatusModel
import com.vallelix.model.domain.NewsModel
import com.vallelix.storage.repository.CacheOptions

/** Callback-style message operations over the API, keeping the local store in step. */
interface MessageRepository {

    /** A news page; with includePoll the stored news of that status are reported first. */
    fun getNewsList(
        networkEid: String,
        olderThan: String?,
        count: Int,
        offset: Int,
        filterToGroupEids: Boolean,
        includePoll: Boolean,
        lists: HasStatusModel.Status,
        success: NewsMessageCollectionListener,
        error: ErrorListener
    )

    fun getMessageDetails(
        networkEid: String,
        messageEid: String,
        authorImageSize: Int,
        messageEmbedFlag: MessageEmbedFlag,
        cacheOptions: CacheOptions,
        success: MessageCacheListener,
        error: ErrorListener
    )

    /** As above; embeds are the containers the fetched message is stored under. */
    fun getMessageDetails(
        networkEid: String,
        messageEid: String,
        embeds: Set<String>,
        authorImageSize: Int,
        messageEmbedFlag: MessageEmbedFlag,
        cacheOptions: CacheOptions,
        success: MessageCacheListener,
        error: ErrorListener
    )

    fun createMessage(networkEid: String, request: NewMessageRequest, success: MessageCreationListener, error: ErrorListener)

    fun updateMessage(networkEid: String, messageEid: String, request: EditedMessageRequest, success: MessageUpdateListener, error: ErrorListener)

    fun updateMessageCommentable(networkEid: String, messageEid: String, isCommentable: Boolean, success: MessageUpdateListener, error: ErrorListener)

    fun updateMessageLocked(networkEid: String, messageEid: String, isLocked: Boolean, success: MessageUpdateListener, error: ErrorListener)

    fun getFiles(networkEid: String, uploadDateFilter: String?, limit: Int, offset: Int, success: MessageCollectionListener, error: ErrorListener)

    fun getRecentFiles(networkEid: String, limit: Int, success: MessageCollectionListener, error: ErrorListener)

    /** The stored message (an event when the flag is EVENT), or null. */
    fun loadMessageDetails(messageEid: String, messageEmbedFlag: MessageEmbedFlag): Message?

    fun updateMessageLikeStatus(networkEid: String, messageEid: String, hasLiked: Boolean, error: ErrorListener)

    fun updateMessageSubscription(networkEid: String, messageEid: String, isSubscribed: Boolean, success: MessageUpdateListener, error: ErrorListener)

    /** Counts a view of the message. */
    fun updateMessageRead(networkEid: String, messageEid: String, error: ErrorListener)

    /** Marks the message read for the user. */
    fun updateMessageMarkedRead(networkEid: String, messageEid: String)

    fun getMessageComments(networkEid: String, messageEid: String, offset: Int, limit: Int, success: MessageCollectionListener, error: ErrorListener)

    fun updateRsvpStatus(params: MessageRsvpStatusParams, success: Runnable, error: ErrorListener)

    fun cancelEvent(networkEid: String, messageEid: String, success: EventCancelListener, error: ErrorListener)

    fun reinstateEvent(networkEid: String, messageEid: String, success: EventReinstateListener, error: ErrorListener)

    fun deleteMessage(networkEid: String, messageEid: String, success: MessageDeletedListener, error: ErrorListener)

    fun interface ErrorListener {
        fun onFailure(throwable: Throwable?)
    }

    fun interface MessageCacheListener {
        fun onSuccess(message: Message, origin: ResultOrigin)
    }

    interface NewsMessageCollectionListener {
        fun onSuccess(messages: List<NewsModel>)
        fun onSuccessFromCache(messages: List<NewsModel>)
    }

    /** peerMessageToCache: for a new comment, its stored parent with the counts updated. */
    fun interface MessageCreationListener {
        fun onSuccess(response: ApiResponse?, peerMessageToCache: Message?)
    }

    fun interface MessageUpdateListener {
        fun onSuccess()
    }

    fun interface MessageCollectionListener {
        fun onSuccess(messages: List<Message>)
    }

    fun interface EventCancelListener {
        fun onSuccess()
    }

    fun interface EventReinstateListener {
        fun onSuccess()
    }

    fun interface MessageDeletedListener {
        fun onSuccess()
    }

    /** Which related data a message is fetched with. */
    enum class MessageEmbedFlag { FULL_MESSAGE, NEWS, EVENT }

    /** FROM_CACHE_PRELIMINARY is followed by a FROM_SERVICE result; the others are final. */
    enum class ResultOrigin { FROM_CACHE_PRELIMINARY, FROM_CACHE_FINAL, FROM_SERVICE }

    class MessageRsvpStatusParams(
        @JvmField val networkId: String,
        @JvmField val messageEid: String,
        @JvmField val status: Message.RsvpStatus
    )
}
