/*
 * Holds poll drafts in memory, keyed by poll eid, in a BehaviorSubject that wraps one mutable map.
 * save changes that map and re-emits it. observe and get return a new ComposePollModel holding
 * only the eid when nothing is stored.
 */
package com.vallelix.storage.repository.poll

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class ComposePollRepository @Inject constructor(@IoScheduler private val scheduler: Scheduler) {

    // map from pollEid to Poll
    private val storage = BehaviorSubject.createDefault(ConcurrentHashMap<String, ComposePollModel>())

    //will return empty poll if value not found
    fun observe(pollEid: String): Observable<ComposePollModel> {
        // Re-emits on every save to any draft, because no duplicate filter follows.
        return storage
            .observeOn(scheduler)
            .map {
                it[pollEid] ?: ComposePollModel(pollEid)
            }
    }

    fun save(pollEid: String, poll: ComposePollModel) {
        val pollMap = storage.value ?: throw IllegalStateException("No value inside pollMap cache subject!")
        pollMap[pollEid] = poll
        storage.onNext(pollMap)
    }

    fun get(pollEid: String): ComposePollModel {
        val pollMap = storage.value ?: throw IllegalStateException("No value inside pollMap cache subject!")
        // The default draft is not stored, so only later saves decide what is kept.
        return (pollMap[pollEid] ?: ComposePollModel(pollEid))
    }
}
