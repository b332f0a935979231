/*
 * Combines five views of one message into one search result. Date, edit, author and body members
 * are forwarded to their constructor objects by interface delegation. The eid, type and
 * permissions values are read from messageModel, and eid serves both SearchModelData and
 * MessageModel.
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

data class SearchUpdateModel(
    val messageModel: MessageModel,
    val hasDateModel: HasDateModel,
    val editableModel: EditableModel,
    val hasAuthorModel: HasAuthorModel,
    val hasBodyModel: HasBodyModel,
) : SearchModelData(), MessageModel, HasDateModel by hasDateModel, EditableModel by editableModel, HasAuthorModel by hasAuthorModel, HasBodyModel by hasBodyModel {

    // Message identity is captured once, when the model is created.
    override val eid = messageModel.eid
    /**
     * Like eid, these are body properties, so they are left out of the data-class equals,
     * hashCode, toString and copy parameters, which use the five wrapped models instead; copy
     * reads them again from the new messageModel.
     */
    override val type = messageModel.type
    override val permissions = messageModel.permissions

    companion object {
        /**
         * Wraps the same Message in every legacy adapter, so all five views read one source
         * object.
         */
        fun fromLegacyMessage(message: Message): SearchUpdateModel {
            return SearchUpdateModel(
                messageModel = LegacyMessageModel(message),
                hasDateModel = LegacyHasDateModel(message),
                editableModel = LegacyEditableModel(message),
                hasAuthorModel = LegacyHasAuthorModel(message),
                hasBodyModel = LegacyHasBodyModel(message),
            )
        }
    }
}
