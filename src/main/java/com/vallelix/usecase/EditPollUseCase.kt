/*
 * Sends edits of an existing poll draft to the server, fetches the poll again and stores it as a
 * message under its computed container ids.
 */
package com.vallelix.usecase

import com.vallelix.api.PollService
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.poll.AnswersRepository
import com.vallelix.storage.repository.poll.ComposePollRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class EditPollUseCase @Inject constructor(
    private val pollService: PollService,
    private val dbHandler: IDBHandler,
    private val getMessageContainerIds: GetMessageContainerIdsUseCase,
    pollRepository: ComposePollRepository,
    pollAnswersRepository: AnswersRepository
) : PostPollUseCase(pollRepository, pollAnswersRepository) {

    fun execute(networkEid: String, pollEid: String): Completable {
        // Unlike poll creation, the same pollEid serves both edit and re-fetch. The editPoll
        // response is discarded, and only getPoll's result is stored.
        return pollRequestSingle(pollEid)
            .flatMap { pollService.editPoll(networkEid, pollEid, it) }
            .flatMap { pollService.getPoll(networkEid, pollEid) }
            .doOnSuccess { poll ->
                dbHandler.addMessage(poll, *getMessageContainerIds.execute(poll, networkEid))
            }
            .ignoreElement()
    }


}
