/*
 * Treats the message's embedded app as its author; with no app, the eid is null and the avatar and
 * name are empty.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

internal class LegacyHasAppAuthorModel(
    message: Message
) : HasAuthorModel,
    MessageModel by LegacyMessageModel(message) {

    val app = message.embedded?.app

    override val authorEid = app?.eid

    override val authorAvatar = app?.iconThumbnailUrl ?: ""

    override val authorName = app?.localName ?: ""
}
