/*
 * Fetches a message's edit history from the message API and converts each legacy message into a
 * domain model, keeping only updates, polls and comments.
 */
package com.vallelix.usecase

import com.vallelix.api.MessageService
import com.vallelix.model.Message
import com.vallelix.model.domain.CommentModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.PollModel
import com.vallelix.model.domain.UpdateModel
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

/**
 * This use case is responsible for returning the edit history of a given message eid.
 */
class GetEditHistoryUseCase @Inject constructor(
    private val api: MessageService
) {
    fun execute(networkId: String, messageEid: String): Single<List<MessageModel>> =
        api.getMessageHistory(networkId, messageEid).map {
            // A missing embedded section yields an empty list. Messages of any other type map to
            // null and are dropped by mapNotNull.
            it.embedded?.messages.orEmpty().mapNotNull { it.fromLegacy() }
        }

    private fun Message.fromLegacy(): MessageModel? = when (messageType) {
        "update" -> UpdateModel.fromLegacyMessage(this)
        "poll" -> PollModel.fromLegacyMessage(this)
        "comment" -> CommentModel.fromLegacyMessage(this)
        else -> null
    }
}
