/*
 * Poll actions a view model can send; each names the network and message, and voting also names
 * the chosen answer.
 */
package com.vallelix.viewmodel.delegates.poll

import com.vallelix.viewmodel.rx.Action

interface PollAction : Action {

    data class VotePoll(val networkEid: String, val messageEid: String, val answerEid: String) : PollAction
    data class UnVotePoll(val networkEid: String, val messageEid: String) : PollAction
    data class EndPoll(val networkEid: String, val messageEid: String) : PollAction
}
