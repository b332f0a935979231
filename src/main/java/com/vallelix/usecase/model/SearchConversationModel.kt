/*
 * Wraps a conversation search result as search data whose message, date, author, body and edit
 * members all come from adapters built over the conversation's last embedded message. The
 * conversation's own identifier is kept apart in conversationEid, while eid, type and permissions
 * are read from that message.
 */
package com.vallelix.usecase.model

import com.vallelix.api.models.ConversationResponse
import com.vallelix.model.domain.EditableModel
import com.vallelix.model.domain.HasAuthorModel
import com.vallelix.model.domain.HasBodyModel
import com.vallelix.model.domain.HasDateModel
import com.vallelix.model.domain.LegacyEditableModel
import com.vallelix.model.domain.LegacyHasAuthorModel
import com.vallelix.model.domain.LegacyHasBodyModel
import com.vallelix.model.domain.LegacyHasDateModel
import com.vallelix.model.domain.LegacyMessageModel
import com.vallelix.model.domain.MessageModel

/**
 * As a data class, equality, hashing and copy use only the six constructor properties, so two
 * instances are equal when they hold equal adapters, not merely equal delegated values.
 */
data class SearchConversationModel(
    val conversationEid: String,
    val messageModel: MessageModel,
    val hasDateModel: HasDateModel,
    val hasAuthorModel: HasAuthorModel,
    val hasBodyModel: HasBodyModel,
    val editableModel: EditableModel
) : SearchModelData(),
    MessageModel by messageModel,
    HasAuthorModel by hasAuthorModel,
    HasBodyModel by hasBodyModel,
    HasDateModel by hasDateModel,
    EditableModel by editableModel {

    // Taken from the message model once, when the model is created
    override val eid = messageModel.eid
    override val type = messageModel.type
    override val permissions = messageModel.permissions

    companion object {
        /**
         * All five adapters wrap the same lastMessage, so every delegated member describes that
         * one message, and conversationEid is the only link back to the conversation.
         */
        fun fromConversationResponse(conversationResponse: ConversationResponse): SearchConversationModel {
            val lastMessage = conversationResponse.embedded.lastMessage
            return SearchConversationModel(
                conversationResponse.eid,
                LegacyMessageModel(lastMessage),
                LegacyHasDateModel(lastMessage),
                LegacyHasAuthorModel(lastMessage),
                LegacyHasBodyModel(lastMessage),
                LegacyEditableModel(lastMessage)
            )
        }
    }
}
