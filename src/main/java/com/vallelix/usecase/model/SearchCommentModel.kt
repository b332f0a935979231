/*
 * Represents a comment found by search by combining separate message, date, editable, author and
 * body models, delegating each interface to the matching part. The companion factory builds every
 * part from one legacy Message, so all delegates read the same source.
 */
package com.vallelix.usecase.model

import com.vallelix.model.Message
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
 * Each interface is delegated to its own constructor value, so replacing one part changes only
 * that aspect of the comment.
 */
data class SearchCommentModel(
    val parentEid: String,
    val parentMessageType: MessageModel.Type,
    val messageModel: MessageModel,
    val hasDateModel: HasDateModel,
    val editableModel: EditableModel,
    val hasAuthorModel: HasAuthorModel,
    val hasBodyModel: HasBodyModel
) : SearchModelData(),
    MessageModel by messageModel,
    HasDateModel by hasDateModel,
    EditableModel by editableModel,
    HasAuthorModel by hasAuthorModel,
    HasBodyModel by hasBodyModel {

    // Taken once from the wrapped message model at construction
    override val eid = messageModel.eid
    override val type = messageModel.type
    override val permissions = messageModel.permissions

    companion object {
        /**
         * Each legacy adapter wraps the same message instance, while the parent eid is copied
         * directly from it.
         */
        fun fromLegacyMessage(message: Message): SearchCommentModel {
            return SearchCommentModel(
                parentEid = message.parentEid,
                parentMessageType = MessageModel.Type.fromLegacy(message.embedded?.parent?.messageType.orEmpty()),
                messageModel = LegacyMessageModel(message),
                hasDateModel = LegacyHasDateModel(message),
                editableModel = LegacyEditableModel(message),
                hasAuthorModel = LegacyHasAuthorModel(message),
                hasBodyModel = LegacyHasBodyModel(message)
            )
        }
    }
}
