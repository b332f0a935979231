/*
 * Presents one image message as a search result by composing message, image and date behaviour
 * from separate delegates, while also extending SearchModelData. fromLegacyMessage builds all
 * three delegates from the same Message.
 */
package com.vallelix.usecase.model

import com.vallelix.model.Message
import com.vallelix.model.domain.HasDateModel
import com.vallelix.model.domain.ImageModel
import com.vallelix.model.domain.LegacyHasDateModel
import com.vallelix.model.domain.LegacyImageModel
import com.vallelix.model.domain.LegacyMessageModel
import com.vallelix.model.domain.MessageModel

data class SearchImageModel(
    val messageModel: MessageModel,
    val imageModel: ImageModel,
    val hasDateModel: HasDateModel
) : SearchModelData(), MessageModel by messageModel, ImageModel by imageModel, HasDateModel by hasDateModel {

    /**
     * Fixed to messageModel's values at construction, read once instead of forwarded on each
     * access.
     */
    override val eid = messageModel.eid
    override val type = messageModel.type
    override val permissions = messageModel.permissions

    companion object {
        fun fromLegacyMessage(message: Message): SearchImageModel = SearchImageModel(
            LegacyMessageModel(message),
            LegacyImageModel(message),
            LegacyHasDateModel(message)
        )
    }
}
