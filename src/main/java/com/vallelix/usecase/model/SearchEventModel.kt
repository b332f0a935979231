/*
 * Represents an event found in search, joining message, date and title members through delegation
 * to three separate adapters. The identifier, type and permissions are copied from the message
 * adapter when the object is built.
 */
package com.vallelix.usecase.model

import com.vallelix.model.Message
import com.vallelix.model.domain.HasDateModel
import com.vallelix.model.domain.HasTitleModel
import com.vallelix.model.domain.LegacyHasDateModel
import com.vallelix.model.domain.LegacyHasTitleModel
import com.vallelix.model.domain.LegacyMessageModel
import com.vallelix.model.domain.MessageModel

data class SearchEventModel(
    val messageModel: MessageModel,
    val hasDateModel: HasDateModel,
    val hasTitleModel: HasTitleModel
) : SearchModelData(),
    MessageModel by messageModel,
    HasDateModel by hasDateModel,
    HasTitleModel by hasTitleModel {

    // Taken from the message model once, when the model is created
    override val eid = messageModel.eid
    override val type = messageModel.type
    override val permissions = messageModel.permissions

    companion object {
        /**
         * All three adapters are built over the same legacy message, so date and title stay
         * consistent with the message fields; instances built directly may mix sources.
         */
        fun fromLegacyMessage(message: Message) = SearchEventModel(
            messageModel = LegacyMessageModel(message),
            hasDateModel = LegacyHasDateModel(message),
            hasTitleModel = LegacyHasTitleModel(message)
        )
    }
}
