/*
 * Keeps each user's presence status and do-not-disturb flag in memory and streams them per user.
 * Both saves write a map entry and then fire one shared trigger, so every observer recomputes on
 * the IO scheduler. distinctUntilChanged then lets through only observers whose own user's value
 * changed.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.service.Status
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class PresenceDndRepository @Inject constructor(
    @param:IoScheduler private val scheduler: Scheduler,
) {
    /**
     * Seeded with Unit so a new subscriber gets the current value at once, even before any save.
     */
    private val userUpdatedTrigger = BehaviorSubject.createDefault(Unit)

    private val presenceMap = ConcurrentHashMap<String, Status>()
    fun observePresenceByUserEid(eid: String): Observable<Status> = userUpdatedTrigger
        .observeOn(scheduler)
        .map { presenceMap.getOrElse(eid) { Status.Offline(null) } }
        .distinctUntilChanged()

    private val dndMap = ConcurrentHashMap<String, Boolean>()
    fun observeDndByUserEid(eid: String): Observable<Boolean> = userUpdatedTrigger
        .observeOn(scheduler)
        .map { dndMap.getOrElse(eid) { false } }
        .distinctUntilChanged()

    /**
     * Emits again when either part changes. For example, a user going from (Offline, false) to
     * (Offline, true) emits once more.
     */
    fun observePresenceDndByUserEid(eid: String): Observable<Pair<Status, Boolean>> =
        userUpdatedTrigger
            .observeOn(scheduler)
            .map {
                (presenceMap.getOrElse(eid) { Status.Offline(null) }) to
                    (dndMap.getOrElse(eid) { false })
            }.distinctUntilChanged()

    fun saveUserPresence(userEid: String, status: Status) {
        // The map is written before the trigger fires, so observers recomputing on that signal see
        // the new value.
        presenceMap[userEid] = status
        userUpdatedTrigger.onNext(Unit)
    }

    fun saveUserDnd(userEid: String, isDnd: Boolean) {
        dndMap[userEid] = isDnd
        userUpdatedTrigger.onNext(Unit)
    }
}
