/*
 * Downloads the default event reminder settings for a network and saves the response data through
 * DefaultEventRemindersRepository; the Completable errors if either the request or the save fails.
 */
package com.vallelix.usecase

import com.vallelix.api.SettingsService
import com.vallelix.storage.repository.DefaultEventRemindersRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class LoadDefaultEventReminderSettingsUseCase @Inject constructor(
    private val defaultEventRemindersRepository: DefaultEventRemindersRepository,
    private val settingsService: SettingsService
) {

    fun execute(networkEid: String) = settingsService.getDefaultEventReminderSettings(networkEid)
        .flatMapCompletable { response ->
            Completable.fromCallable {
                defaultEventRemindersRepository.save(networkEid, response.data)
            }
        }
}
