/*
 * Removes the poll vote on the server, then fetches the poll again to refresh the copy of the
 * message held in local storage.
 */
package com.vallelix.usecase

import com.vallelix.api.PollService
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class UnVotePollUseCaseRx @Inject constructor(
    private val dbHandler: IDBHandler,
    private val pollService: PollService
) {
    /**
     * andThen starts getPoll only after unVote completes, and a failure in either call fails the
     * Completable.
     */
    fun execute(networkEid: String, messageEid: String): Completable = pollService.unVote(networkEid, messageEid)
        .andThen(pollService.getPoll(networkEid, messageEid))
        .doOnSuccess { message ->
            if (dbHandler.getMessage(message.eid) != null) {
                // Only messages already stored are overwritten, so this path never adds new ones.
                dbHandler.addMessage(message)
            }
        }
        .ignoreElement()
}
