/*
 * Reads single messages from the database as domain models. It reads again whenever the trigger
 * for that message's eid fires and emits only when the converted result changes. Stored messages
 * are converted according to their type string, and read state is written straight to the
 * database.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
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
import io.reactivex.rxjava3.core.Scheduler

@Singleton
class MessageRepository @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoScheduler private val scheduler: Scheduler
) {
    fun observeByEid(eid: String): Observable<Optional<MessageModel>> =
        dbUpdateTrigger.observe(DBUpdateTriggerIndex.Message(eid)).observeOn(scheduler).flatMap {
            Observable.fromCallable {
                dbHandler.getMessage(eid)?.fromLegacy().toOptional()
            }
        }.distinctUntilChanged()

    fun markMessageRead(messageEid: String, isRead: Boolean) {
        dbHandler.updateMessageRead(messageEid, isRead)
    }

    /**
     * Six type strings map to their domain models; any other type yields null.
     */
    private fun Message.fromLegacy(): MessageModel? =
        when (messageType) {
            "update" -> UpdateModel.fromLegacyMessage(this)
            "news" -> NewsModel.fromLegacyMessage(this)
            "poll" -> PollModel.fromLegacyMessage(this)
            "event" -> EventModel.fromLegacyMessage(this)
            "comment" -> CommentModel.fromLegacyMessage(this)
            "app_update" -> AppUpdateModel.fromLegacyMessage(this)
            else -> null
        }
}
