/*
 * Caches poll answers in memory by poll eid, in a BehaviorSubject that wraps one mutable map. save
 * writes into that map and re-emits it, so every observer reads its entry again, while get reads
 * the current map without subscribing.
 */
package com.vallelix.storage.repository.poll

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.AnswerModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class AnswersRepository @Inject constructor(@IoScheduler private val scheduler: Scheduler) {

    // map from pollEid to Answers
    private val storage = BehaviorSubject.createDefault(ConcurrentHashMap<String, List<AnswerModel>>())

    //will return empty list if value not found
    fun observe(pollEid: String): Observable<List<AnswerModel>> {
        // Emits on every save, including saves for other polls, because no duplicate filter
        // follows the map.
        return storage
            .observeOn(scheduler)
            .map {
                (it[pollEid] ?: emptyList())
            }
    }

    fun save(pollEid: String, answers: List<AnswerModel>) {
        // The subject starts with a default map and is never completed here, so value is not null.
        val answersMap = storage.value ?: throw IllegalStateException("No value inside answersMap cache subject!")
        answersMap[pollEid] = answers
        storage.onNext(answersMap)
    }

    fun get(pollEid: String): List<AnswerModel> {
        //will return empty list if value not found
        val answersMap = storage.value ?: throw IllegalStateException("No value inside answersMap cache subject!")
        return (answersMap[pollEid] ?: emptyList())
    }
}
