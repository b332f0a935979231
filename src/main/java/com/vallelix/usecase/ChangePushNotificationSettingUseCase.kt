/*
 * Turns one notification toggle into a device update. On subscription it takes the first emitted
 * device and sets each notification type that the settings item maps to. It then sends the rebuilt
 * Device through the callback repository, completing or failing with it.
 */
package com.vallelix.usecase

import com.vallelix.model.Device
import com.vallelix.model.NotificationType
import com.vallelix.storage.repository.device.DeviceRepository
import com.vallelix.storage.repository.device.DeviceRepositoryRx
import com.vallelix.ui.activities.settings.notification.NotificationItem
import com.vallelix.ui.activities.settings.notification.itemToTypes
import com.vallelix.util.tryOnComplete
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class ChangePushNotificationSettingUseCase @Inject constructor(
    private val deviceRepository: DeviceRepository,
    private val deviceRepositoryRx: DeviceRepositoryRx
) {
    fun execute(notificationItem: NotificationItem, checked: Boolean): Completable {
        // firstOrError fails the Completable if the device stream ends without emitting.
        return deviceRepositoryRx.observeDevice()
            .firstOrError()
            .map { deviceModel ->
                val map: MutableMap<NotificationType, Boolean> = deviceModel.notificationTypes.toMutableMap()
                // An item absent from itemToTypes leaves the map as it was, and the unchanged
                // device is still sent.
                val types = itemToTypes[notificationItem]
                types?.forEach { map[it] = checked }
                Device(deviceModel.type, deviceModel.deviceId, map, deviceModel.privacyLevel, deviceModel.whitelabelApp)
            }
            .flatMapCompletable { device ->
                Completable.create { emitter ->
                    deviceRepository.updateDevice(device, {
                        emitter.tryOnComplete()
                    }, {
                        emitter.onError(it)
                    })
                }
            }
    }
}
