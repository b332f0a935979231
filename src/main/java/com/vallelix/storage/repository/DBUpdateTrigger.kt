package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.TimerScheduler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit

@Singleton
class DBUpdateTrigger @Inject constructor(
    @TimerScheduler private val scheduler: Scheduler,
) {
    /**
     * Triggers fired before a subscription are not replayed to it.
     */
    private val updateTrigger = PublishSubject.create<DBUpdateTriggerIndex>()

    /**
     * @return an observable that emits whenever update is triggered, but not more often than every 100 ms
     */
    fun observe(triggerIndex: DBUpdateTriggerIndex): Observable<Unit> {
        // The start item gives each subscriber one immediate load. The first event passes at once;
        // later ones within 100 ms collapse into one emitted at the window's end. An observer of
        // Global (a whole timeline) hears every trigger, single message changes included.
        return updateTrigger
            .startWithItem(triggerIndex)
            .filter { triggerIndex == DBUpdateTriggerIndex.Global || it == triggerIndex || it == DBUpdateTriggerIndex.Global }
            .map { Unit }
            .throttleLatest(100, TimeUnit.MILLISECONDS, scheduler)
    }

    /**
     * Notify everyone, that subscribed to [triggerIndex] that they should refresh themselves
     */
    fun trigger(triggerIndex: DBUpdateTriggerIndex) {
        updateTrigger.onNext(triggerIndex)
    }
}
