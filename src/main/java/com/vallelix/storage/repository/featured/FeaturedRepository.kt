/*
 * Keeps featured links in memory per network and optional group, and pushes the whole map to
 * observers whenever any entry is saved.
 */
package com.vallelix.storage.repository.featured

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.LinkModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class FeaturedRepository @Inject constructor(@IoScheduler private val scheduler: Scheduler) {

    /**
     * A null groupEid is an entry of its own, apart from any group of the same network.
     */
    data class FeaturedKey(val networkEid: String, val groupEid: String? = null)

    private val storage: BehaviorSubject<ConcurrentHashMap<FeaturedKey, List<LinkModel>>> =
        BehaviorSubject.createDefault(ConcurrentHashMap())

    /**
     * Every save re-emits the map, so each emission is looked up again and gives an empty list for
     * a key never saved.
     */
    fun observe(networkEid: String, groupEid: String? = null): Observable<List<LinkModel>> =
        storage.observeOn(scheduler)
            .map { it[FeaturedKey(networkEid, groupEid)] ?: emptyList() }

    fun save(networkEid: String, groupEid: String?, links: List<LinkModel>) {
        val currentValue = storage.value ?: error("No value inside featured cache subject!")
        currentValue[FeaturedKey(networkEid, groupEid)] = links
        storage.onNext(currentValue)
    }
}
