/*
 * Caches suggestion lists per query string in one map that is mutated and re-emitted on every
 * save, and lets callers watch the list for a single query on the IO scheduler.
 */
package com.vallelix.storage.repository.search

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.usecase.model.SuggestionModel
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
internal class SearchSuggestionsRepository @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler
) {
    private val suggestionSubject: BehaviorSubject<ConcurrentHashMap<String, List<SuggestionModel>>> =
        BehaviorSubject.createDefault(ConcurrentHashMap())

    /**
     * Emits nothing until the query is saved, then emits again after every save of any query.
     */
    fun observe(query: String) =
        suggestionSubject
            .observeOn(ioScheduler)
            .map { it[query].toOptional() }
            .filterSome()

    fun saveSuggestionModels(query: String, models: List<SuggestionModel>) {
        suggestionSubject.value!!.also {
            // Saving the same query again replaces its list.
            it[query] = models
            suggestionSubject.onNext(it)
        }
    }
}
