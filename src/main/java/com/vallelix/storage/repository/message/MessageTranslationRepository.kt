/*
 * Keeps message translations in memory and pushes them to observers through one BehaviorSubject
 * that holds a shared mutable map. save and remove change that map in place and re-emit the same
 * instance, so each observer re-runs its map step, and distinctUntilChanged passes on only results
 * that differ by equality.
 */
package com.vallelix.storage.repository.message

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.TranslationModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class MessageTranslationRepository @Inject constructor(@IoScheduler private val scheduler: Scheduler) {

    // map from messageEid to TranslationModel
    private val storage = BehaviorSubject.createDefault(ConcurrentHashMap<String, TranslationModel>())

    /**
     * Matches on each stored model's messageEid field, not on the map key, and emits None when no
     * model matches.
     */
    fun observeByEid(messageEid: String): Observable<Optional<TranslationModel>> {
        return storage
            .observeOn(scheduler)
            .map { translationsMap ->
                translationsMap.values.firstOrNull { it.messageEid == messageEid }.toOptional()
            }
            .distinctUntilChanged()
    }

    /**
     * Keeps the stored keys and emits an empty map when no model has this parentEid.
     */
    fun observeByParentEid(parentEid: String): Observable<Map<String, TranslationModel>> {
        return storage
            .observeOn(scheduler)
            .map { translationsMap ->
                translationsMap.filter {
                    it.value.parentEid == parentEid
                }
            }
            .distinctUntilChanged()
    }

    fun save(messageEid: String, translationModel: TranslationModel) {
        // The subject is created with a default value, so value is set here.
        val translationsMap = storage.value!!
        translationsMap[messageEid] = translationModel
        storage.onNext(translationsMap)
    }

    fun remove(messageEid: String) {
        val translationsMap = storage.value!!
        translationsMap.remove(messageEid)
        storage.onNext(translationsMap)
    }
}
