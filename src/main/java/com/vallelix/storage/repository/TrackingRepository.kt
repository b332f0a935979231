/*
 * Holds the latest tracking entry in memory and replays it on the IO scheduler. Each save pushes
 * the entry, or its absence, into a BehaviorSubject; observers see only present entries and skip
 * repeats of an equal entry.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.EndUserMetaData.TrackingInfo.TrackingEntry
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject

@Singleton
class TrackingRepository @Inject constructor(
    @IoScheduler
    private val ioScheduler: Scheduler
) {

    private val trackingSubject = BehaviorSubject.create<Optional<TrackingEntry>>()

    fun observeTrackingEntry(): Observable<TrackingEntry> {
        return trackingSubject
            .observeOn(ioScheduler)
            .filterSome()
            .distinctUntilChanged()
    }

    fun saveTrackingEntry(entry: TrackingEntry?) {
        // Saving null stores None. New subscribers then get nothing replayed, while current ones
        // keep their last entry.
        trackingSubject.onNext(entry.toOptional())
    }
}
