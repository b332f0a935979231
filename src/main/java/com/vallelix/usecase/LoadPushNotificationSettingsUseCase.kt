/*
 * Refreshes the stored device record and push-notification preferences for a network. The device
 * is read through a callback-style repository and bridged into a Single. Once the device is known,
 * user settings are loaded and reduced to a list of notification toggles. On success the device is
 * saved before the list is stored in the settings repository. The returned Completable reports
 * only completion or the first error.
 */
package com.vallelix.usecase

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.gojuno.koptional.toOptional
import com.vallelix.model.Device
import com.vallelix.model.NotificationType
import com.vallelix.model.UserSettings
import com.vallelix.model.domain.DeviceModel
import com.vallelix.model.domain.NotificationModel
import com.vallelix.storage.repository.SettingsRepository
import com.vallelix.storage.repository.device.DeviceRepository
import com.vallelix.storage.repository.device.DeviceRepositoryRx
import com.vallelix.ui.activities.settings.notification.NotificationItem
import com.vallelix.util.tryOnSuccess
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class LoadPushNotificationSettingsUseCase @Inject constructor(
    private val deviceRepository: DeviceRepository,
    private val deviceRepositoryRx: DeviceRepositoryRx,
    private val settingsRepository: SettingsRepository,
    private val loadUserSettingsUseCase: LoadUserSettingsUseCase,
) {

    fun execute(networkEid: String, deviceId: String): Completable {
        // Wraps the callback lookup so that either callback ends the Single; a null device becomes
        // None rather than an error.
        return Single.create<Optional<Device>> { emitter ->
            deviceRepository.getDevice(
                deviceId,
                { emitter.tryOnSuccess(it.toOptional()) },
                { error -> emitter.tryOnError(error) }
            )
        }.flatMapCompletable { deviceOptional ->
            loadUserSettingsUseCase
                .execute(networkEid)
                .map {
                    // Only the timeline-update toggle is built: it is on when the user's targets
                    // for NEW_TIMELINE_UPDATE include MOBILE, and off when the notifications map,
                    // that entry or that target is absent.
                    arrayListOf<NotificationModel>().apply {
                        add(
                            NotificationModel(
                                NotificationItem.NEW_UPDATE_ON_TIMELINE,
                                it.notifications?.get(NotificationType.NEW_TIMELINE_UPDATE)
                                    ?.contains(UserSettings.NotificationTarget.MOBILE) ?: false
                            )
                        )
                    }
                }
                .doOnSuccess { settingsList ->
                    when (deviceOptional) {
                        is Some -> {
                            deviceRepositoryRx.saveDevice(DeviceModel.fromLegacy(deviceOptional.value))
                        }
                        None -> {
                            // Thrown inside doOnSuccess, this fails the Completable, and the
                            // settings list is then not saved.
                            throw IllegalStateException("Device must not be null")
                        }
                    }

                    settingsRepository.savePushNotifications(settingsList)
                }
                .ignoreElement()
        }
    }
}
