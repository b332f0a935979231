package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.model.Message
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class LikeMessageUseCaseRx @Inject constructor(internal val vallelixService: VallelixService, internal val dbHandler: IDBHandler) {

    fun execute(networkEid: String, messageEid: String, isLike: Boolean): Completable {
        return Completable.create(LikeMessageSubscribe(this, messageEid, isLike, networkEid))
    }

    /**
     * Updates the like information of the message and stores it in the database.
     * @param message The message for which the information has to be updated.
     * @param isLiked True, if the message is now liked by the current user.
     * False, otherwise.
     */
    internal fun updateMessage(message: Message?, isLiked: Boolean) {
        // Returns early when metadata is missing or the like state already matches, so repeating a
        // call never shifts the count twice.
        if (message?.endUserMetadata == null || isLiked == message.endUserMetadata.hasLiked()) return
        // Example: 4 likes becomes 5 when liked and 3 when unliked.
        val likeCount = if (isLiked) message.numLikes + 1 else message.numLikes - 1
        message.numLikes = likeCount
        message.endUserMetadata.setHasLiked(isLiked)
        dbHandler.addMessage(message)
    }
}
