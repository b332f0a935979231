/*
 * Exposes a legacy Message's text body and user mentions, delegating shared message members to
 * LegacyMessageModel.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

internal class LegacyHasBodyModel(message: Message) : HasBodyModel, MessageModel by LegacyMessageModel(message) {

    override val body = message.body ?: ""

    /**
     * Mentions of any other type are dropped, and the rest are tagged as USER.
     */
    override val mentions = message.mentions.filter { it.type == "user" }
        .map { mention -> MentionModel(mention.offset, mention.length, mention.eid, MentionModel.Type.USER) }
}
