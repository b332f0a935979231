/*
 * Maps a legacy Message status onto HasStatusModel.Status, delegating shared members to
 * LegacyMessageModel.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

internal class LegacyHasStatusModel(message: Message) : HasStatusModel, MessageModel by LegacyMessageModel(message) {
    /**
     * Only PUBLISHED and SCHEDULED carry over, and every other value becomes UNKNOWN.
     */
    override val status = when (message.status) {
        Message.Status.PUBLISHED -> HasStatusModel.Status.PUBLISHED
        Message.Status.SCHEDULED -> HasStatusModel.Status.SCHEDULED
        else -> HasStatusModel.Status.UNKNOWN
    }
}
