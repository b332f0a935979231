/*
 * Reads the like state and like count from a Message; with no user metadata, the message counts as
 * not liked.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

class LegacyLikeableModel(message: Message) : LikeableModel, MessageModel by LegacyMessageModel(message) {

    override val isLiked: Boolean = message.endUserMetadata?.hasLiked() ?: false
    override val numLikes: Int = message.numLikes
}
