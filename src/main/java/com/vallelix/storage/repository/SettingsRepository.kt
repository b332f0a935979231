/*
 * Holds the device privacy level and the per-item push and email notification switches in memory
 * and streams them. Every save writes its storage first and then fires one shared trigger. As a
 * result, all three kinds of stream re-emit on the IO scheduler after any save, even a save of
 * another kind. None of the streams filters repeats, so observers can receive a value equal to the
 * last one.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Device
import com.vallelix.model.domain.NotificationModel
import com.vallelix.ui.activities.settings.notification.NotificationItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class SettingsRepository @Inject constructor(
    @param:IoScheduler private val ioScheduler: Scheduler,
) {
    /**
     * Volatile so that a value written by savePrivacyLevel is seen by the thread mapping the
     * stream. Defaults to HIGH until a level is saved.
     */
    @Volatile
    private var privacyLevelStorage: Device.PrivacyLevel = Device.PrivacyLevel.HIGH

    private val pushNotificationSettingsMap: MutableMap<NotificationItem, Boolean> = ConcurrentHashMap()
    private val emailNotificationSettingsMap: MutableMap<NotificationItem, Boolean> = ConcurrentHashMap()

    /**
     * Seeded with Unit so each stream emits the current state to a new subscriber at once.
     */
    private val updateTrigger = BehaviorSubject.createDefault(Unit)

    fun observePrivacyLevel(): Observable<Device.PrivacyLevel> =
        updateTrigger.observeOn(ioScheduler).map { privacyLevelStorage }

    fun savePrivacyLevel(level: Device.PrivacyLevel) {
        privacyLevelStorage = level
        updateTrigger.onNext(Unit)
    }

    fun observePushNotifications(itemsToObserve: List<NotificationItem>): Observable<List<NotificationModel>> =
        updateTrigger.observeOn(ioScheduler).map {
            // Output keeps the order of itemsToObserve, and items never saved report disabled.
            // Observing [A, B] with only A saved as true gives [A enabled, B disabled].
            itemsToObserve
                .map { notificationItem ->
                    NotificationModel(
                        notificationItem = notificationItem,
                        enabled = pushNotificationSettingsMap[notificationItem] ?: false,
                    )
                }
        }

    fun savePushNotifications(notifications: List<NotificationModel>) {
        // Only the listed items are written; items saved earlier but not listed keep their values.
        notifications.forEach { notification ->
            pushNotificationSettingsMap[notification.notificationItem] = notification.enabled
        }
        updateTrigger.onNext(Unit)
    }

    fun observeEmailNotifications(itemsToObserve: List<NotificationItem>): Observable<List<NotificationModel>> =
        updateTrigger
            .observeOn(ioScheduler)
            .map {
                // Works like the push stream but reads the email map.
                itemsToObserve
                    .map { notificationItem ->
                        NotificationModel(
                            notificationItem = notificationItem,
                            enabled = emailNotificationSettingsMap[notificationItem] ?: false,
                        )
                    }
            }

    fun saveEmailNotifications(notifications: List<NotificationModel>) {
        notifications.forEach { notification ->
            emailNotificationSettingsMap[notification.notificationItem] = notification.enabled
        }
        updateTrigger.onNext(Unit)
    }
}
