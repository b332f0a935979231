/*
 * Loads one news message through the message repository, converts it to a NewsModel and hands it
 * to the caller's listener, optionally marking it read. Both public entry points lead into the
 * private getNewsDetails and differ only in markRead and in the container eids sent as embeds. The
 * repository may report one message more than once with different origins; every report reaches
 * the listener, but a read mark is considered only for final ones.
 */
package com.vallelix.usecase

import com.vallelix.model.Message
import com.vallelix.model.domain.NewsModel
import com.vallelix.storage.repository.CacheOptions
import com.vallelix.storage.repository.message.MessageRepository
import com.vallelix.storage.repository.message.MessageRepository.ErrorListener
import com.vallelix.storage.repository.message.MessageRepository.MessageCacheListener
import com.vallelix.storage.repository.message.MessageRepository.MessageEmbedFlag
import com.vallelix.storage.repository.message.MessageRepository.ResultOrigin
import javax.inject.Inject

class GetNewsDetailUseCase @Inject constructor(
    private val repository: MessageRepository,
    private val markMessageReadUseCase: MarkMessageReadUseCase
) {

    interface Listener {
        fun onFailure(throwable: Throwable)
        fun onSuccess(model: NewsModel, origin: ResultOrigin)
    }

    /**
     * JvmOverloads also gives Java callers a version without containerEids, which then defaults to
     * an empty set.
     */
    @JvmOverloads
    fun getNewsDetails(
        networkEid: String,
        newsEid: String,
        cacheOptions: CacheOptions,
        listener: Listener,
        containerEids: Set<String> = setOf()
    ) = getNewsDetails(
        networkEid = networkEid,
        newsEid = newsEid,
        cacheOptions = cacheOptions,
        markRead = false,
        listener = listener,
        containerEids = containerEids
    )

    /**
     * Always requests no container embeds, while getNewsDetails accepts embeds but never marks
     * read.
     */
    fun getNewsDetailsAndRead(
        networkEid: String,
        newsEid: String,
        cacheOptions: CacheOptions,
        listener: Listener
    ) = getNewsDetails(
        networkEid = networkEid,
        newsEid = newsEid,
        cacheOptions = cacheOptions,
        markRead = true,
        listener = listener,
        containerEids = setOf()
    )

    private fun getNewsDetails(
        networkEid: String,
        newsEid: String,
        cacheOptions: CacheOptions,
        markRead: Boolean,
        listener: Listener,
        containerEids: Set<String>
    ) {
        repository.getMessageDetails(
            networkEid = networkEid,
            messageEid = newsEid,
            embeds = containerEids,
            authorImageSize = 0,
            messageEmbedFlag = MessageEmbedFlag.NEWS,
            cacheOptions = cacheOptions,
            success = object : MessageCacheListener {
                override fun onSuccess(message: Message, origin: ResultOrigin) {
                    val news = NewsModel.fromLegacyMessage(message)
                    listener.onSuccess(news, origin)
                    if (markRead) {
                        // Any other origin is skipped, so read marks follow only FROM_CACHE_FINAL
                        // or FROM_SERVICE results.
                        when (origin) {
                            ResultOrigin.FROM_CACHE_FINAL, ResultOrigin.FROM_SERVICE -> markMessageRead(news, newsEid, networkEid)
                            else -> {} // Do nothing
                        }
                    }
                }
            },
            error = object : ErrorListener {
                override fun onFailure(throwable: Throwable?) {
                    // A null throwable from the repository makes the !! throw a
                    // NullPointerException instead of reaching the listener.
                    listener.onFailure(throwable!!)
                }
            }
        )
    }

    private fun markMessageRead(news: NewsModel, newsEid: String, networkEid: String) {
        // Skips the call when the loaded message is already read, so only unread items reach
        // markRead.
        if (!news.isRead) {
            markMessageReadUseCase.markRead(networkEid, newsEid)
        }
    }
}
