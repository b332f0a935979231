/*
 * Streams the stored platform announcement and offers direct reads and writes. Each emission of
 * the announcement trigger rereads the record on the IO scheduler, wraps it in an Optional and
 * drops reads equal to the previous one. Dismiss, save and clear all write through the database
 * handler.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.PlatformAnnouncementModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler

@Singleton
class PlatformAnnouncementRepository @Inject constructor(
    @param:IoScheduler private val scheduler: Scheduler,
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
) {
    fun observe(): Observable<Optional<PlatformAnnouncementModel>> = dbUpdateTrigger
        .observe(DBUpdateTriggerIndex.PlatformAnnouncement)
        .observeOn(scheduler)
        .flatMap {
            Observable.fromCallable {
                getPlatformAnnouncement()
            }
        }
        .distinctUntilChanged()

    /**
     * A missing record becomes an empty Optional rather than null, so callers never handle null
     * here.
     */
    fun getPlatformAnnouncement(): Optional<PlatformAnnouncementModel> =
        dbHandler.getPlatformAnnouncement().toOptional()

    /**
     * Returns null when nothing is stored. Otherwise it saves a copy with isDismissed set to true
     * and returns Unit.
     */
    fun dismiss(): Unit? =
        dbHandler.getPlatformAnnouncement()?.copy(isDismissed = true)?.let { save(it) }

    fun clear() {
        dbHandler.clearPlatformAnnouncement()
    }

    fun save(platformAnnouncement: PlatformAnnouncementModel) {
        dbHandler.savePlatformAnnouncement(platformAnnouncement)
    }
}
