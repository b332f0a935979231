/*
 * Sends the device record with a new privacy level, reading the current device synchronously and
 * wrapping the callback-based update in a Completable.
 */
package com.vallelix.usecase

import com.vallelix.model.Device
import com.vallelix.storage.repository.device.DeviceRepository
import com.vallelix.storage.repository.device.DeviceRepositoryRx
import com.vallelix.util.tryOnComplete
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class ChangePrivacyLevelUseCase @Inject constructor(
    private val deviceRepository: DeviceRepository,
    private val deviceRepositoryRx: DeviceRepositoryRx,
) {
    fun execute(privacyLevel: Device.PrivacyLevel): Completable {
        // blockingFirst runs when execute is called, not on subscription, and blocks the caller
        // until the device stream emits.
        val deviceModel = deviceRepositoryRx.observeDevice()
            .blockingFirst()
            .let {
                it.copy(privacyLevel = privacyLevel)
            }

        // Only these five fields are carried into the Device sent to the repository.
        val device = Device(
            type = deviceModel.type,
            deviceId = deviceModel.deviceId,
            notificationTypes = deviceModel.notificationTypes,
            privacyLevel = deviceModel.privacyLevel,
            whitelabelApp = deviceModel.whitelabelApp,
        )
        return Completable.create { emitter ->
            deviceRepository.updateDevice(device, {
                emitter.tryOnComplete()
            }, {
                emitter.onError(it)
            })
        }
    }
}
