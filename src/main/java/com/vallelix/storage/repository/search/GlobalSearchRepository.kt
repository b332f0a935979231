/*
 * Holds the latest set of SearchModels keyed by SearchItemType. Each save swaps in a fresh map
 * rather than editing the old one, and observers get either all models sorted by type or a single
 * result looked up by eid, delivered on the IO scheduler.
 */
package com.vallelix.storage.repository.search

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchModel
import com.vallelix.usecase.model.SearchModelData
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
internal class GlobalSearchRepository @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler
) {
    private val searchSubject: BehaviorSubject<ConcurrentHashMap<SearchItemType, SearchModel>> =
        BehaviorSubject.createDefault(ConcurrentHashMap())

    /**
     * Emits an empty list first, since the subject starts with an empty map.
     */
    fun observeSearchModels(): Observable<List<SearchModel>> =
        searchSubject
            .map { it.values.toList().sortedBy { model -> model.searchItemType } }
            .observeOn(ioScheduler)

    fun observeSearchItem(eid: String, type: SearchItemType): Observable<Optional<SearchModelData>> =
        searchSubject.map { data ->
            data[type]?.results?.find {
                it.eid == eid
            }.toOptional()
        }.observeOn(ioScheduler)

    @Synchronized
    fun saveSearchModels(searchModels: List<SearchModel>) {
        // Types missing from searchModels are dropped; if two models share a type, associateBy
        // keeps the later one.
        searchSubject.onNext(ConcurrentHashMap(searchModels.associateBy { it.searchItemType }))
    }
}
