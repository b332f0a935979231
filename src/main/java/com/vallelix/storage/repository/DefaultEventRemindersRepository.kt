/*
 * Keeps event reminders in memory per network eid. One map lives inside a behavior subject, and it
 * is changed in place and re-emitted on each save or update. Each observer picks out its own
 * network's list.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.EventReminder
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class DefaultEventRemindersRepository @Inject constructor(
    @IoScheduler private val scheduler: Scheduler,
) {
    private val storage: BehaviorSubject<ConcurrentHashMap<String, List<EventReminder>>> =
        BehaviorSubject.createDefault(ConcurrentHashMap())

    fun observe(networkEid: String): Observable<List<EventReminder>> =
        storage
            .map { it[networkEid].orEmpty() }
            .observeOn(scheduler)

    fun save(networkEid: String, reminders: List<EventReminder>) {
        // The same map instance is changed and emitted again, so observers always read the current
        // contents.
        storage.value!!.let {
            it[networkEid] = reminders
            storage.onNext(it)
        }
    }

    /**
     * Only reminders that are already stored are changed. A stored reminder becomes default if a
     * requested one has the same minutesBefore; otherwise it becomes non-default. Example: stored
     * 10 and 30, requested 30 and 60 gives 10 non-default and 30 default, and 60 is not added.
     */
    fun update(networkEid: String, reminders: List<EventReminder>) {
        storage.value!!.let {
            val old = it[networkEid].orEmpty()
            it[networkEid] = old.map { stored ->
                val reminder = reminders.find { requested ->
                    stored.minutesBefore == requested.minutesBefore
                }
                if (reminder != null) {
                    // A new EventReminder is built from the requested minutesBefore instead of
                    // copying the stored one.
                    EventReminder(
                        minutesBefore = reminder.minutesBefore,
                        isDefault = true,
                    )
                } else {
                    stored.copy(isDefault = false)
                }
            }
            storage.onNext(it)
        }
    }
}
