/*
 * Chains the end request, a fresh getPoll and a local write. A failure in either request stops the
 * chain before storage is touched.
 */
package com.vallelix.usecase

import com.vallelix.api.PollService
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

/**
 * Ends a poll and refreshes its stored message if it is already stored.
 */
class EndPollUseCaseRx @Inject constructor(
    private val dbHandler: IDBHandler,
    private val pollService: PollService,
) {
    fun execute(networkEid: String, messageEid: String): Completable = pollService.end(networkEid, messageEid)
        .andThen(pollService.getPoll(networkEid, messageEid))
        .doOnSuccess { poll ->
            dbHandler.getMessage(poll.eid)?.let {
                dbHandler.addMessage(poll)
            }
        }
        .ignoreElement()
}
