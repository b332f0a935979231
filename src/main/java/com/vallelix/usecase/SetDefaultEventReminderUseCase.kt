/*
 * Saves default event reminders for a network through the settings service, then hands the
 * response, the network id and this use case to DefaultEventReminderCallable.
 */
package com.vallelix.usecase

import com.vallelix.api.SettingsService
import com.vallelix.api.models.SetEventRemindersRequest
import com.vallelix.model.domain.ReminderModel
import com.vallelix.storage.repository.DefaultEventRemindersRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class SetDefaultEventReminderUseCase @Inject constructor(
    private val settingsService: SettingsService,
    internal val defaultEventRemindersRepository: DefaultEventRemindersRepository
) {

    fun execute(networkEid: String, reminders: List<ReminderModel>): Completable {
        return settingsService
            .setDefaultEventReminderSettings(
                networkEid,
                SetEventRemindersRequest(reminders)
            )
            .flatMapCompletable {
                // Runs only after the request succeeds. A failed request completes with its error
                // and the callable is skipped.
                Completable.fromCallable(DefaultEventReminderCallable(this, networkEid, it))
            }
    }
}
