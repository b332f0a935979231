/*
 * Keeps the user's settings for the app. Each save first hands email and push notification choices
 * to SettingsRepository, then publishes the whole settings object to a subject. The subject is the
 * only source for observers, so they see a value only after a save has made both persistence
 * calls.
 */
package com.vallelix.storage

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.UserSettings
import com.vallelix.model.domain.NotificationModel
import com.vallelix.storage.repository.SettingsRepository
import com.vallelix.ui.activities.settings.notification.NotificationItem
import com.vallelix.ui.activities.settings.notification.itemToTypes
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject

@Singleton
class UserSettingsRepository @Inject constructor(
    private val settingsRepository: SettingsRepository,
    @IoScheduler private val ioScheduler: Scheduler,
) {

    /**
     * Created without an initial value, so observers get nothing until the first save; later
     * subscribers get the most recent settings at once.
     */
    private val userSettingsStorage = BehaviorSubject.create<UserSettings>()

    fun observeUserSettings(): Observable<UserSettings> {
        return userSettingsStorage.observeOn(ioScheduler)
    }

    fun saveUserSettings(userSettings: UserSettings) {
        // For each item, email counts as on only if every type mapped to it has the EMAIL target;
        // a missing notifications map or type counts as off. Example: types A and B, where only A
        // has EMAIL, gives false.
        settingsRepository.saveEmailNotifications(itemToTypes.map { (item, types) ->
            NotificationModel(
                item,
                types.map { userSettings.notifications?.get(it)?.contains(UserSettings.NotificationTarget.EMAIL) ?: false }
                    .reduce { acc, enabled -> acc && enabled })
        })
        // Only NEW_UPDATE_ON_TIMELINE is sent as a push setting, using the same all-types rule
        // with the MOBILE target.
        settingsRepository.savePushNotifications(itemToTypes
            .filterKeys { item -> item == NotificationItem.NEW_UPDATE_ON_TIMELINE }
            .map { (item, types) ->
                NotificationModel(
                    item,
                    types.map { userSettings.notifications?.get(it)?.contains(UserSettings.NotificationTarget.MOBILE) ?: false }
                        .reduce { acc, enabled -> acc && enabled })
            })
        // If either save call above throws, this line is not reached and observers keep the
        // previous settings.
        userSettingsStorage.onNext(userSettings)
    }
}
