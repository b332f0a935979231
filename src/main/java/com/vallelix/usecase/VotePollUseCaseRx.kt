/*
 * Casts a vote on a poll message, then fetches the updated poll, saves it locally as a message and
 * maps it to a PollModel. The fetch starts only after the vote completes, so a failed vote skips
 * both the fetch and the save.
 */
package com.vallelix.usecase

import com.vallelix.api.PollService
import com.vallelix.model.domain.PollModel
import com.vallelix.storage.IDBHandler

import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class VotePollUseCaseRx @Inject constructor(
    private val pollService: PollService,
    private val dbHandler: IDBHandler
) {
    fun execute(networkEid: String, messageEid: String, answerEid: String): Single<PollModel> =
        pollService.vote(networkEid, messageEid, answerEid)
            .andThen(pollService.getPoll(networkEid, messageEid))
            .doOnSuccess(dbHandler::addMessage)
            .map(PollModel.Companion::fromLegacyMessage)
}
