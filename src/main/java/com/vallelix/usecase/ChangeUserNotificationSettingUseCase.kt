/*
 * Adds or removes one delivery target for the notification types behind a settings item, starting
 * from the first emitted user settings. It pushes the result to the server and saves it locally
 * only after that call completes. A failing server update ends the Completable with its error and
 * skips the local save.
 */
package com.vallelix.usecase

import com.vallelix.model.NotificationType
import com.vallelix.model.UserSettings
import com.vallelix.storage.UserSettingsRepository
import com.vallelix.ui.activities.settings.notification.NotificationItem
import com.vallelix.ui.activities.settings.notification.itemToTypes
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class ChangeUserNotificationSettingUseCase @Inject constructor(
    private val userSettingsRepository: UserSettingsRepository,
    private val updateUserSettingsUseCase: UpdateUserSettingsUseCase
) {
    fun execute(networkEid: String, target: UserSettings.NotificationTarget, notificationItem: NotificationItem, checked: Boolean): Completable {
        return userSettingsRepository.observeUserSettings()
            .firstOrError()
            .map { userSettingsModel ->
                val map: MutableMap<NotificationType, Set<UserSettings.NotificationTarget>> =
                    (userSettingsModel.notifications ?: emptyMap()).toMutableMap()
                val types = itemToTypes[notificationItem]
                types?.forEach { type ->
                    val targets = map[type]?.toMutableSet() ?: mutableSetOf()
                    if (checked) {
                        targets.add(target)
                    } else {
                        targets.remove(target)
                    }
                    // The set is stored even when empty, so targets {T} with checked false leave
                    // the type mapped to an empty set rather than removed.
                    map[type] = targets
                }
                userSettingsModel.copy(
                    notifications = map
                )
            }
            .flatMapCompletable { userSettingsModel ->
                updateUserSettingsUseCase.execute(
                    networkEid,
                    userSettingsModel
                ).andThen(Completable.fromAction {
                    userSettingsRepository.saveUserSettings(userSettingsModel)
                })
            }
    }
}
