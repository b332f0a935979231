/*
 * Presents a news message as a search result by composing six behaviour delegates through Kotlin
 * interface delegation, adding title, body and publish date to the message, date and edit data.
 * Each interface call is forwarded to its own delegate, so the parts can come from different
 * sources. fromLegacyMessage builds every delegate over one Message.
 */
package com.vallelix.usecase.model

import com.vallelix.model.Message
import com.vallelix.model.domain.EditableModel
import com.vallelix.model.domain.HasBodyModel
import com.vallelix.model.domain.HasDateModel
import com.vallelix.model.domain.HasPublishDateModel
import com.vallelix.model.domain.HasTitleModel
import com.vallelix.model.domain.LegacyEditableModel
import com.vallelix.model.domain.LegacyHasBodyModel
import com.vallelix.model.domain.LegacyHasDateModel
import com.vallelix.model.domain.LegacyHasPublishDateModel
import com.vallelix.model.domain.LegacyHasTitleModel
import com.vallelix.model.domain.LegacyMessageModel
import com.vallelix.model.domain.MessageModel

data class SearchNewsModel(
    val messageModel: MessageModel,
    val hasDateModel: HasDateModel,
    val editableModel: EditableModel,
    val hasPublishDateModel: HasPublishDateModel,
    val hasBodyModel: HasBodyModel,
    val hasTitleModel: HasTitleModel
) : SearchModelData(), MessageModel by messageModel, HasDateModel by hasDateModel, EditableModel by editableModel, HasBodyModel by hasBodyModel, HasPublishDateModel by hasPublishDateModel, HasTitleModel by hasTitleModel {

    /**
     * The three shared identifiers come only from messageModel and are read once when the object
     * is built.
     */
    override val eid = messageModel.eid
    override val type = messageModel.type
    override val permissions = messageModel.permissions

    companion object {
        fun fromLegacyMessage(message: Message): SearchNewsModel = SearchNewsModel(
            LegacyMessageModel(message),
            LegacyHasDateModel(message),
            LegacyEditableModel(message),
            LegacyHasPublishDateModel(message),
            LegacyHasBodyModel(message),
            LegacyHasTitleModel(message)
        )
    }
}
