/*
 * Keeps feature announcements in memory and publishes them through RxJava subjects, whose
 * observers receive values on the injected scheduler. One subject holds the latest announcement
 * set and stays empty until the first save. The other holds a single mutable map from network eid
 * to announcement list. Writers change that map in place and push the same instance again, and
 * each observer reduces it to its own view, so distinctUntilChanged is what keeps networks that
 * did not change from emitting.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.FeatureAnnouncement
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class FeatureAnnouncementRepository @Inject constructor(@IoScheduler private val scheduler: Scheduler) {
    /**
     * There is no default value, so observeMostRecentAnnouncement emits nothing before the first
     * save; a saved null arrives as None, and duplicates in a saved list collapse into the set.
     */
    private val mostRecentAnnouncementStorage =
        BehaviorSubject.create<Optional<Set<FeatureAnnouncement>>>()

    private val announcementsStorage = BehaviorSubject.createDefault(
        ConcurrentHashMap<String, List<FeatureAnnouncement>>()
    )

    fun observeMostRecentAnnouncement(): Observable<Optional<Set<FeatureAnnouncement>>> {
        return mostRecentAnnouncementStorage
            .observeOn(scheduler)
            .distinctUntilChanged()
    }

    fun saveMostRecentAnnouncement(mostRecent: List<FeatureAnnouncement>?) {
        mostRecentAnnouncementStorage.onNext(mostRecent?.toSet().toOptional())
    }

    fun observeAnnouncements(networkEid: String): Observable<List<FeatureAnnouncement>> {
        return announcementsStorage.observeOn(scheduler)
            .map { storage -> storage[networkEid] ?: listOf() }
            .distinctUntilChanged()
    }

    fun saveAnnouncements(networkEid: String, announcements: List<FeatureAnnouncement>) {
        val announcementsStorage = this.announcementsStorage.value!!
        announcementsStorage[networkEid] = announcements
        this.announcementsStorage.onNext(announcementsStorage)
    }

    fun addAnnouncements(networkEid: String, announcements: List<FeatureAnnouncement>) {
        val announcementsStorage = this.announcementsStorage.value!!
        // Appends without removing duplicates: a stored [A] plus [B, A] becomes [A, B, A].
        announcementsStorage[networkEid] =
            announcementsStorage[networkEid].orEmpty() + announcements

        this.announcementsStorage.onNext(announcementsStorage)
    }

    fun observeByEid(networkEid: String, featureEid: String): Observable<FeatureAnnouncement> {
        // Unlike observeAnnouncements, this has no distinctUntilChanged, so the matching
        // announcement is emitted again on every save or add for any network; while no
        // announcement matches, nothing is emitted.
        return announcementsStorage.observeOn(scheduler)
            .map { storage ->
                storage[networkEid]?.find { it.eid == featureEid }.toOptional()
            }
            .filterSome()
    }
}
