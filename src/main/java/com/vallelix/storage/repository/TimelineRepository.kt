/*
 * Streams the messages of one timeline container as typed domain models. Each emission of the
 * global database trigger rereads all messages for the container on the IO scheduler. Each legacy
 * message is converted according to its type string. The list is emitted only when it differs from
 * the previous one.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Message
import com.vallelix.model.domain.AppUpdateModel
import com.vallelix.model.domain.EventModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.NewsModel
import com.vallelix.model.domain.PollModel
import com.vallelix.model.domain.UpdateModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler

@Singleton
class TimelineRepository @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @param:IoScheduler private val scheduler: Scheduler
) {

    fun observeForTimeline(eid: String, isNetworkTimeline: Boolean): Observable<List<MessageModel>> {
        return dbUpdateTrigger.observe(DBUpdateTriggerIndex.Global)
            .observeOn(scheduler)
            .flatMap {
                Observable.fromCallable {
                    // eid and isNetworkTimeline are passed unchanged to the handler, which selects
                    // the messages.
                    dbHandler.getAllMessagesByContainer(eid, isNetworkTimeline)
                }.map {
                    // Messages whose type has no converter are dropped. Types [news, chat] yield a
                    // list holding only the news model.
                    it.mapNotNull { message ->
                        fromLegacy(message)
                    }
                }
            }
            .distinctUntilChanged()
    }

    private fun fromLegacy(message: Message): MessageModel? {
        // Matching is exact against the lowercase strings below. Any other value, including one
        // that differs only in case, returns null.
        return when (message.messageType) {
            "update" -> UpdateModel.fromLegacyMessage(message)
            "news" -> NewsModel.fromLegacyMessage(message)
            "poll" -> PollModel.fromLegacyMessage(message)
            "event" -> EventModel.fromLegacyMessage(message)
            "app_update" -> AppUpdateModel.fromLegacyMessage(message)
            else -> null
        }
    }
}
