/*
 * Copies the comment count and maps embedded recent commenters once, giving an empty list when
 * none are embedded.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyCommentableModel(message: Message) : CommentableModel, MessageModel by LegacyMessageModel(message) {

    override val numComments: Int = message.numComments

    override val recentCommenters = message.embedded?.recentCommenters?.map { it.toModel() } ?: emptyList()
}
