/*
 * Represents a file found in search as one object that serves both the message members and the
 * file members, each delegated to its own adapter while eid, type and permissions come from the
 * message model.
 */
package com.vallelix.usecase.model

import com.vallelix.model.Message
import com.vallelix.model.domain.FileModel
import com.vallelix.model.domain.LegacyFileModel
import com.vallelix.model.domain.LegacyMessageModel
import com.vallelix.model.domain.MessageModel

data class SearchDocumentModel(
    val messageModel: MessageModel,
    val fileModel: FileModel
) : SearchModelData(),
    MessageModel by messageModel,
    FileModel by fileModel {

    // Taken from the message model once, when the model is created
    override val eid = messageModel.eid
    override val type = messageModel.type
    override val permissions = messageModel.permissions

    companion object {
        /**
         * Both adapters wrap the same message, so the message fields and the file fields always
         * describe one item.
         */
        fun fromLegacyMessage(message: Message) = SearchDocumentModel(
            messageModel = LegacyMessageModel(message),
            fileModel = LegacyFileModel(message)
        )
    }
}
