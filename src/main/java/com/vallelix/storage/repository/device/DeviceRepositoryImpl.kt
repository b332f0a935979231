/*
 * Reads and updates the device's push registration through the API and delivers results to
 * callbacks on the ui scheduler; a successful update also writes the device into the reactive
 * repository's cache.
 */
package com.vallelix.storage.repository.device

import com.vallelix.api.VallelixService
import com.vallelix.api.error.ApiError
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.Device
import com.vallelix.model.domain.DeviceModel
import com.vallelix.storage.repository.deliver
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class DeviceRepositoryImpl @Inject constructor(
    private val vallelixService: VallelixService,
    private val deviceRepositoryRx: DeviceRepositoryRx,
    @IoScheduler private val io: Scheduler,
    @UiScheduler private val ui: Scheduler,
) : DeviceRepository {

    override fun getDevice(deviceId: String, listener: DeviceRepository.DeviceListener, errorListener: DeviceRepository.ErrorListener) {
        // A NOT_FOUND ApiError counts as success with a null device, so callers learn the device
        // is unregistered instead of getting an error.
        vallelixService.getDevice(deviceId).deliver(io, ui, listener::onSuccess) { error ->
            if (error is ApiError && error.code == ApiError.Code.NOT_FOUND) listener.onSuccess(null) else errorListener.onFailure(error)
        }
    }

    override fun updateDevice(device: Device, listener: DeviceRepository.SuccessListener, errorListener: DeviceRepository.ErrorListener) {
        // The device sent becomes the cached one, so the settings page and the next change start from it.
        vallelixService.updateDevice(device.deviceId, device).deliver(io, ui, {
            // The device is saved only after the server accepts the update, and before the
            // listener runs, so the listener sees the new cache.
            deviceRepositoryRx.saveDevice(DeviceModel.fromLegacy(device))
            listener.onSuccess()
        }, errorListener::onFailure)
    }
}
