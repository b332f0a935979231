/*
 * Maps the message's embedded author through toModel into the author fields; with no author, the
 * eid is null and the avatar and name are empty.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

internal class LegacyHasAuthorModel(
    message: Message
) : HasAuthorModel,
    MessageModel by LegacyMessageModel(message) {

    private val authorModel = message.embedded?.author?.toModel()

    override val authorEid = authorModel?.eid

    override val authorAvatar = authorModel?.avatarUrl ?: ""

    override val authorName = authorModel?.name?.fullName ?: ""
}
