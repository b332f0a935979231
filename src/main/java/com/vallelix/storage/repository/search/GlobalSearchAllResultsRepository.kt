/*
 * Keeps one SearchModel per SearchItemType in memory for observers. Writers mutate the single map
 * held by the subject and re-emit it, and readers pick their entry from each emission on the IO
 * scheduler. addSearchResults extends an existing model, so saveSearchResults must run first for
 * that type.
 */
package com.vallelix.storage.repository.search

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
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
internal class GlobalSearchAllResultsRepository @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler
) {
    /**
     * The same map instance is mutated and re-emitted on every write.
     */
    private val searchResultsSubject: BehaviorSubject<ConcurrentHashMap<SearchItemType, SearchModel>> =
        BehaviorSubject.createDefault(ConcurrentHashMap())

    /**
     * Each write re-emits the whole map, so this also repeats the model when other types change;
     * types not yet saved are skipped.
     */
    fun observeSearchResults(type: SearchItemType) =
        searchResultsSubject
            .observeOn(ioScheduler)
            .map { it[type].toOptional() }
            .filterSome()

    /**
     * Emits None instead of skipping when the type or eid is absent.
     */
    fun observeSearchItem(type: SearchItemType, eid: String): Observable<Optional<SearchModelData>> =
        searchResultsSubject.map { data ->
            data[type]?.results?.find {
                it.eid == eid
            }.toOptional()
        }.observeOn(ioScheduler)

    @Synchronized
    fun saveSearchResults(type: SearchItemType, searchModel: SearchModel) {
        searchResultsSubject.value!!.also {
            it[type] = searchModel
            searchResultsSubject.onNext(it)
        }
    }

    @Synchronized
    fun addSearchResults(type: SearchItemType, searchModel: SearchModel) {
        // Throws unless this type was saved first. Example: results [a, b] with 10 hits plus [c]
        // with 12 hits become [a, b, c] with 12 hits.
        searchResultsSubject.value!!.also { results ->
            results[type] = results[type]!!.let { oldModel ->
                oldModel.copy(
                    results = oldModel.results + searchModel.results,
                    numberOfHits = searchModel.numberOfHits
                )
            }
            searchResultsSubject.onNext(results)
        }
    }
}
