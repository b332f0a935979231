/*
 * Sends the poll lock or unlock request, then refetches the poll and stores it, completing once it
 * is saved; a failure in either call skips the store.
 */
package com.vallelix.usecase

import com.vallelix.api.PollService
import com.vallelix.storage.IDBHandler
import javax.inject.Inject

class LockPollUseCaseRx @Inject constructor(
    private val dbHandler: IDBHandler,
    private val pollService: PollService,
) {
    fun execute(networkEid: String, messageEid: String, lock: Boolean) =
        (if (lock) pollService.lock(networkEid, messageEid) else pollService.unlock(networkEid, messageEid))
            .andThen(pollService.getPoll(networkEid, messageEid))
            .doOnSuccess(dbHandler::addMessage)
            .ignoreElement()
}
