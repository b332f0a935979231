/*
 * Creates a poll on the server from a draft and stores the result locally. The inherited
 * pollRequestSingle builds the request from the draft's pollEid. createPoll sends it, getPoll
 * fetches the created poll again, and the poll is written as a message under the container ids
 * computed for the network.
 */
package com.vallelix.usecase

import com.vallelix.api.PollService
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.poll.AnswersRepository
import com.vallelix.storage.repository.poll.ComposePollRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class CreatePollUseCase @Inject constructor(
    private val pollService: PollService,
    pollRepository: ComposePollRepository,
    private val dbHandler: IDBHandler,
    private val getMessageContainerIds: GetMessageContainerIdsUseCase,
    pollAnswersRepository: AnswersRepository
) : PostPollUseCase(pollRepository, pollAnswersRepository) {

    fun execute(networkEid: String, pollEid: String): Completable {
        // The eid returned by createPoll is used for the re-fetch, not the local pollEid.
        return pollRequestSingle(pollEid)
            .flatMap { pollService.createPoll(networkEid, it) }
            .flatMap { pollService.getPoll(networkEid, it.eid) }
            .doOnSuccess { poll ->
                dbHandler.addMessage(poll, *getMessageContainerIds.execute(poll, networkEid))
            }
            .ignoreElement()
    }
}
