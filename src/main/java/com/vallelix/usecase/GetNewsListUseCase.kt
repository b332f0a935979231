/*
 * Looks up a page of news messages through the message repository, first turning the optional date
 * bound into a string. Repository results go straight to the caller's listener: cached lists
 * through onSuccessFromCache and other results through onSuccess.
 */
package com.vallelix.usecase

import com.vallelix.model.domain.HasStatusModel
import com.vallelix.model.domain.NewsModel
import com.vallelix.storage.repository.message.MessageRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

class GetNewsListUseCase @Inject constructor(private val repository: MessageRepository) {

    interface Listener {
        fun onSuccess(messages: List<NewsModel>)
        fun onSuccessFromCache(messages: List<NewsModel>)
        fun onFailure(throwable: Throwable)
    }

    /**
     * Formats in the JVM default time zone, with milliseconds and a numeric offset such as +0000;
     * Locale.US keeps the digits ASCII.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    fun getNews(
        networkEid: String,
        olderThan: Date?,
        count: Int,
        offset: Int,
        filterToGroupEids: Boolean,
        includePoll: Boolean,
        lists: HasStatusModel.Status,
        listener: Listener
    ) {
        // A null olderThan is passed on as null rather than formatted.
        val olderThanString = olderThan?.let { dateFormat.format(it) }
        repository.getNewsList(
            networkEid = networkEid,
            olderThan = olderThanString,
            count = count,
            offset = offset,
            filterToGroupEids = filterToGroupEids,
            includePoll = includePoll,
            lists = lists,
            success = object : MessageRepository.NewsMessageCollectionListener {
                override fun onSuccess(messages: List<NewsModel>) {
                    listener.onSuccess(messages)
                }

                override fun onSuccessFromCache(messages: List<NewsModel>) {
                    listener.onSuccessFromCache(messages)
                }
            },
            error = object : MessageRepository.ErrorListener {
                override fun onFailure(throwable: Throwable?) {
                    // A null throwable fails the !! with a NullPointerException rather than
                    // calling the listener.
                    listener.onFailure(throwable!!)
                }
            }
        )
    }
}
