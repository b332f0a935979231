/*
 * Maps a legacy Message's bubble into a BubbleModel, delegating shared message members to
 * LegacyMessageModel.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

internal class LegacyHasBubbleModel(message: Message) : HasBubbleModel, MessageModel by LegacyMessageModel(message) {
    /**
     * Null when the message has no bubble or its reason is null.
     */
    override val bubble: BubbleModel? = message.bubble
        ?.takeIf { it.reason != null }
        ?.let { BubbleModel(it.bubbled, it.numRecentCommenters, it.reason) }
}
