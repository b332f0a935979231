/*
 * Lists every outcome the poll composer can report, as a sealed hierarchy. Objects stand for
 * outcomes that carry nothing. Data classes carry the loaded poll, the answers, a recipient, the
 * posted poll eid, the saved changes or the reason validation failed.
 */
package com.vallelix.viewmodel.polls

import com.vallelix.model.domain.AnswerModel
import com.vallelix.model.domain.RecipientGroupModel
import com.vallelix.storage.repository.poll.ComposePollModel

sealed class ComposeResult {
    /**
     * title is always present, while body and recipientEid may be null.
     */
    data class LoadPollSucceed(val title: String, val body: String?, val recipientEid: String?) : ComposeResult()
    /**
     * showAddAnswersButton defaults to true, so a producer that leaves it out keeps the add-answer
     * button offered.
     */
    data class LoadAnswersSucceed(val answers: List<AnswerModel>, val showAddAnswersButton: Boolean = true) : ComposeResult()
    object InitRecipientSucceed : ComposeResult()
    object InitRecipientFailed : ComposeResult()
    object LoadRecipientFailed : ComposeResult()
    object RemoveRecipientSucceed : ComposeResult()
    object AddAnswerFailed : ComposeResult()
    object SaveAnswerSucceed : ComposeResult()
    object PostPollStarted : ComposeResult()
    object PostPollFailed : ComposeResult()
    object ConfirmDiscardChanges : ComposeResult()
    object CloseComposer : ComposeResult()
    data class DefaultRecipient(val recipient: RecipientGroupModel) : ComposeResult()
    data class Recipient(val name: String) : ComposeResult()
    data class AddAnswerSucceed(val canAddMore: Boolean) : ComposeResult()
    data class RemoveAnswersSucceed(val answers: List<AnswerModel>) : ComposeResult()
    data class PostPollSucceed(val pollEid: String) : ComposeResult()
    data class SavePollChangesSucceed(val model: ComposePollModel) : ComposeResult()
    data class PollValidationFailed(val motive: ValidationFailMotive) : ComposeResult()
}
