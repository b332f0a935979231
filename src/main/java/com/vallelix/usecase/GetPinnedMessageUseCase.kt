/*
 * Reads the single stored pinned message from the database handler and converts it to the domain
 * model that matches its messageType. Absence is expressed as an empty Optional, since RxJava 3
 * does not allow a null emission.
 */
package com.vallelix.usecase

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.model.Message
import com.vallelix.model.domain.AppUpdateModel
import com.vallelix.model.domain.CommentModel
import com.vallelix.model.domain.EventModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.NewsModel
import com.vallelix.model.domain.PollModel
import com.vallelix.model.domain.UpdateModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Observable
import javax.inject.Inject

class GetPinnedMessageUseCase @Inject constructor(
    private val dbHandler: IDBHandler
) {

    fun execute(): Observable<Optional<MessageModel>> {
        // fromCallable defers the database read until subscription, runs it on the subscribing
        // thread and emits once.
        return Observable.fromCallable {
            val pinnedMessage = dbHandler.getPinnedMessage()
            pinnedMessage?.fromLegacy().toOptional()
        }
    }

    private fun Message.fromLegacy(): MessageModel? {
        // Unknown types yield null, which becomes an empty Optional just as a missing pinned
        // message does.
        return when (messageType) {
            "update" -> UpdateModel.fromLegacyMessage(message = this)
            "news" -> NewsModel.fromLegacyMessage(message = this)
            "poll" -> PollModel.fromLegacyMessage(message = this)
            "event" -> EventModel.fromLegacyMessage(message = this)
            "comment" -> CommentModel.fromLegacyMessage(message = this)
            "app_update" -> AppUpdateModel.fromLegacyMessage(message = this)
            else -> null
        }
    }
}
