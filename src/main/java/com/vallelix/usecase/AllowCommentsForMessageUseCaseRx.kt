/*
 * Wraps a comment-permission change in a Completable whose subscribe logic is
 * AllowCommentsSubscribe, which receives this use case. updateMessage is the shared helper for
 * writing a message's commentable flag.
 */
package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.model.Message
import com.vallelix.storage.IDBHandler

import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class AllowCommentsForMessageUseCaseRx @Inject constructor(internal val vallelixService: VallelixService, internal val dbHandler: IDBHandler) {

    fun execute(networkEid: String, messageEid: String, allowComments: Boolean): Completable {
        // Completable.create defers the work until subscription, and each new subscription runs it
        // again.
        return Completable.create(AllowCommentsSubscribe(this, messageEid, allowComments, networkEid))
    }
    internal fun updateMessage(message: Message?, allowComments: Boolean) {
        // The database write is skipped when no message is stored or the stored flag already matches.
        if (message != null && allowComments != message.isCommentable) {
            message.isCommentable = allowComments
            dbHandler.addMessage(message)
        }
    }
}
