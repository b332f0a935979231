/*
 * Stores the latest device in a replaying subject and, on each save, derives notification and
 * privacy settings from it. Each notification item except the timeline-update one maps to a list
 * of notification types. The item counts as enabled only if every one of those types is enabled on
 * the device.
 */
package com.vallelix.storage.repository.device

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.NotificationType
import com.vallelix.model.domain.DeviceModel
import com.vallelix.model.domain.NotificationModel
import com.vallelix.storage.repository.SettingsRepository
import com.vallelix.ui.activities.settings.notification.NotificationItem
import com.vallelix.ui.activities.settings.notification.itemToTypes
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject

@Singleton
class DeviceRepositoryRx @Inject constructor(
    @IoScheduler
    private val ioScheduler: Scheduler,
    private val settingsRepository: SettingsRepository
) {

    private val deviceStorage = BehaviorSubject.create<DeviceModel>()

    fun observeDevice(): Observable<DeviceModel> {
        return deviceStorage.observeOn(ioScheduler)
    }

    fun saveDevice(deviceModel: DeviceModel) {
        settingsRepository.savePushNotifications(
            itemToTypes
                .filterKeys { it != NotificationItem.NEW_UPDATE_ON_TIMELINE }
                .map {
                    NotificationModel(
                        notificationItem = it.key,
                        enabled = it.value
                            .map { type: NotificationType ->
                                deviceModel.notificationTypes[type] ?: false
                            }
                            .reduce { acc, b ->
                                acc && b
                            }
                    )
                }
        )

        settingsRepository.savePrivacyLevel(deviceModel.privacyLevel)

        // Settings are saved before the device is emitted, so device observers can read settings
        // already derived from it.
        deviceStorage.onNext(deviceModel)
    }
}
