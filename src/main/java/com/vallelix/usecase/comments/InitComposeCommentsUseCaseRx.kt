/*
 * Builds the title shown when composing a comment on a stored message, from that message's type,
 * title and embedded author.
 */
package com.vallelix.usecase.comments

import com.vallelix.storage.IDBHandler
import com.vallelix.usecase.StringProvider

import io.reactivex.rxjava3.core.Maybe
import javax.inject.Inject

class InitComposeCommentsUseCaseRx @Inject constructor(
    private val dbHandler: IDBHandler,
    private val stringProvider: StringProvider
) {
    data class ComposeCommentData(
        val composeTitle: String
    )

    fun execute(parentEid: String): Maybe<ComposeCommentData> =
        Maybe.fromCallable {
            /**
             * An unknown parentEid makes the callable return null, so the Maybe completes empty
             * instead of emitting. A missing embedded author is passed on as null.
             */
            dbHandler.getMessage(parentEid)?.let { message ->
                ComposeCommentData(
                    composeTitle = stringProvider.getComposeCommentTitle(
                        message.messageType,
                        message.title,
                        message.embedded?.author
                    )
                )
            }
        }
}
