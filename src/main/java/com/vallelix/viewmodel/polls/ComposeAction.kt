/*
 * Requests the poll composer posts. All but InitRecipient are keyed by the poll eid. They cover
 * setting up and choosing a recipient, answer rows by position, saving the question and
 * description, loading, posting and closing.
 */
package com.vallelix.viewmodel.polls

sealed class ComposeAction {
    data class InitRecipient(val networkEid: String) : ComposeAction()
    data class LoadDefaultRecipient(val networkEid: String, val pollEid: String) : ComposeAction()
    data class LoadRecipient(val networkEid: String, val pollEid: String, val recipientEid: String) : ComposeAction()
    data class RemoveRecipient(val pollEid: String) : ComposeAction()
    data class InitPollAnswers(val pollEid: String) : ComposeAction()
    data class AddAnswer(val pollEid: String) : ComposeAction()
    /**
     * position indexes the answer rows in the order the composer lists them.
     */
    data class RemoveAnswer(val pollEid: String, val position: Int) : ComposeAction()
    data class SaveAnswerChanges(val pollEid: String, val position: Int, val title: String?) : ComposeAction()
    data class PostPoll(val networkEid: String, val pollEid: String, val isEditingPoll: Boolean) : ComposeAction()
    data class CloseComposer(val pollEid: String) : ComposeAction()
    data class SavePollChanges(val pollEid: String, val title: String?, val body: String?) : ComposeAction()
    /**
     * isEditingPoll is false when the composer reloads its stored copy after its host is created
     * again.
     */
    data class LoadPoll(val pollEid: String, val isEditingPoll: Boolean) : ComposeAction()
}
