/*
 * Builds a video search result from three views of one message: video and date members are
 * forwarded by delegation, while eid, type and permissions are read once from messageModel.
 */
package com.vallelix.usecase.model

import com.vallelix.model.Message
import com.vallelix.model.domain.HasDateModel
import com.vallelix.model.domain.LegacyHasDateModel
import com.vallelix.model.domain.LegacyMessageModel
import com.vallelix.model.domain.LegacyVideoModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.VideoModel

data class SearchVideoModel(
    val messageModel: MessageModel,
    val videoModel: VideoModel,
    val hasDateModel: HasDateModel,
) : SearchModelData(), MessageModel, VideoModel by videoModel, HasDateModel by hasDateModel {

    // Message identity is captured once, when the model is created.
    override val eid = messageModel.eid
    /**
     * These are body properties, so data-class equality and copy use only the three wrapped
     * models.
     */
    override val type = messageModel.type
    override val permissions = messageModel.permissions

    companion object {
        /**
         * Every adapter wraps the same Message.
         */
        fun fromLegacyMessage(message: Message): SearchVideoModel {
            return SearchVideoModel(
                messageModel = LegacyMessageModel(message),
                videoModel = LegacyVideoModel(message),
                hasDateModel = LegacyHasDateModel(message),
            )
        }
    }
}
