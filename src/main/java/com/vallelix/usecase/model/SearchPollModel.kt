/*
 * Presents a poll message as a search result, composing message, date, edit, author and body
 * behaviour from five delegates, each receiving the calls of its own interface.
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

data class SearchPollModel(
    val messageModel: MessageModel,
    val hasDateModel: HasDateModel,
    val editableModel: EditableModel,
    val hasAuthorModel: HasAuthorModel,
    val hasBodyModel: HasBodyModel
) : SearchModelData(), MessageModel by messageModel, HasDateModel by hasDateModel, EditableModel by editableModel, HasAuthorModel by hasAuthorModel, HasBodyModel by hasBodyModel {

    /**
     * Copied from messageModel once at construction rather than forwarded on each access.
     */
    override val eid = messageModel.eid
    override val type = messageModel.type
    override val permissions = messageModel.permissions

    companion object {
        /**
         * Wraps the same Message in each legacy adapter. Data-class equality uses only the
         * constructor delegates, so two polls built this way compare equal only when their
         * adapters do.
         */
        fun fromLegacyMessage(message: Message): SearchPollModel = SearchPollModel(
            LegacyMessageModel(message),
            LegacyHasDateModel(message),
            LegacyEditableModel(message),
            LegacyHasAuthorModel(message),
            LegacyHasBodyModel(message)
        )
    }
}
