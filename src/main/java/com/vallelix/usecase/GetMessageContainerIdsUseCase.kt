/*
 * Chooses the container ids a message belongs to, from its type and its first recipient.
 */
package com.vallelix.usecase

import com.vallelix.model.Message
import com.vallelix.model.domain.MessageModel
import javax.inject.Inject

class GetMessageContainerIdsUseCase @Inject constructor() {
    fun execute(message: Message, networkEid: String): Array<String> {
        // A single recipient takes precedence over the recipients list, and only the first entry
        // of that list is used.
        val recipient = message.embedded?.recipient ?: message.embedded?.recipients?.firstOrNull()
        return when {
            // Comments and private messages return no ids. A group yields the network id and then
            // the group id, while any other recipient or none returns an empty array.
            message.messageType == MessageModel.Type.COMMENT.type ||
                message.messageType == MessageModel.Type.PRIVATE.type -> emptyArray()
            recipient?.type == "group" -> arrayOf(networkEid, recipient.eid)
            recipient?.type == "user" -> arrayOf(recipient.eid)
            recipient?.type == "network" -> arrayOf(recipient.eid)
            else -> emptyArray()
        }
    }
}
