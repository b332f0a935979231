/*
 * Base for use cases that send a composed poll. It reads the stored poll and its answers by eid
 * and maps them into a PollRequest. Subclasses get the request as a Single, so reading and mapping
 * run only on subscription, and any exception becomes the Single's error.
 */
package com.vallelix.usecase

import com.vallelix.api.PollAnswerRequest
import com.vallelix.api.PollRecipientRequest
import com.vallelix.api.PollRequest
import com.vallelix.model.domain.AnswerModel
import com.vallelix.model.domain.RecipientGroupModel
import com.vallelix.storage.repository.poll.AnswersRepository
import com.vallelix.storage.repository.poll.ComposePollRepository
import io.reactivex.rxjava3.core.Single

abstract class PostPollUseCase(
    private val pollRepository: ComposePollRepository,
    private val pollAnswersRepository: AnswersRepository
) {
    protected fun pollRequestSingle(pollEid: String): Single<PollRequest> {
        return Single.fromCallable {
            val poll = pollRepository.get(pollEid)
            val answers = pollAnswersRepository.get(pollEid)

            // The first two arguments stay null. A poll without a recipient throws from !!, and
            // fromCallable delivers that as an error. Answers are filtered and stripped of local
            // eids below.
            PollRequest(
                null,
                null,
                poll.title,
                poll.body,
                poll.recipient!!.toRecipientRequest(),
                answers.toListAnswersRequest()
            )
        }
    }

    /**
     * Only the group's type and eid are sent.
     */
    private fun RecipientGroupModel.toRecipientRequest() = PollRecipientRequest(
        type = type,
        eid = eid
    )

    // Answers without a title are dropped; locally created ("NEW") answers are sent without an eid
    private fun List<AnswerModel>.toListAnswersRequest(): List<PollAnswerRequest> =
        filter { it.title.isNotEmpty() }
        .map { PollAnswerRequest(if (!it.eid.startsWith("NEW")) it.eid else null, it.title) }
}
