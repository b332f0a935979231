/*
 * Loads one page of replies under a parent message from the message service and stores them
 * locally before reporting whether the page was full.
 */
package com.vallelix.usecase

import com.vallelix.api.MessageService
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class GetCommentsUseCaseRx @Inject constructor(
    private val api: MessageService,
    val dbHandler: IDBHandler
) {
    // Emits true when a full page was returned, so more comments may follow.
    fun execute(
        networkId: String,
        parentEid: String,
        offset: Int,
        limit: Int = 10
    ): Single<Boolean> {
        return api.getMessages(
            networkId,
            offset,
            limit,
            mapOf("parent" to parentEid)
        ).flatMap { resp ->
            Single.fromCallable {
                val messages = resp.embedded?.messages.orEmpty()
                // The first page (offset 0) goes to saveComments with the parent id, and later
                // pages go to addMessages.
                if (offset == 0) {
                    dbHandler.saveComments(messages, parentEid)
                } else {
                    dbHandler.addMessages(messages)
                }
                // With limit 10, 7 messages give false.
                messages.size == limit
            }
        }
    }
}
