/*
 * Maps a legacy Message's poll state and answers into a poll model, delegating shared members to
 * LegacyMessageModel.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

internal class LegacyHasPollModel(message: Message) : HasPollModel, MessageModel by LegacyMessageModel(message) {
    override val isEnded = message.isEnded
    /**
     * Treated as not voted when end-user metadata is missing.
     */
    override val hasUserVoted = message.endUserMetadata?.hasVoted() ?: false
    override val numVotes = message.numVotes
    override val answers = message.answers?.map {
        AnswerModel(it.eid, it.title, it.numVotes, it.percentageVotes, it.hasUserVoted)
    } ?: emptyList()
}
