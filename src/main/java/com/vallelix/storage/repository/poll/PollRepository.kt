/*
 * Reads polls from the database as PollModel, built from the message stored under the poll's eid.
 * observe runs get again each time the message trigger for that eid fires, and drops repeated
 * equal results.
 */
package com.vallelix.storage.repository.poll

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.PollModel
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler

@Singleton
class PollRepository @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoScheduler private val scheduler: Scheduler
) {

    fun observe(pollEid: String): Observable<PollModel> {
        return dbUpdateTrigger.observe(DBUpdateTriggerIndex.Message(pollEid))
            .observeOn(scheduler)
            .flatMap { get(pollEid).toObservable() }
            .distinctUntilChanged()
    }

    fun get(pollEid: String): Maybe<PollModel> {
        // The lookup runs only on subscription. A missing message gives an empty Maybe, so observe
        // emits nothing for that trigger.
        return Maybe.fromCallable {
            dbHandler.getMessage(pollEid)?.let { message ->
                PollModel.fromLegacyMessage(message)
            }
        }
    }
}
