package com.vallelix.usecase

import com.vallelix.api.MessageService
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.message.MessageDetailEmbedProvider
import com.vallelix.storage.repository.message.MessageRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class LoadEventUseCase @Inject constructor(
        private val dbHandler: IDBHandler,
        private val messageEmbedProvider: MessageDetailEmbedProvider,
        private val messageService: MessageService
) {

    /**
     * Fetches the event with its embedded audience capped at audienceLimit, stores it, and
     * completes only after the save; a failed fetch or save errors the Completable.
     */
    fun execute(networkEid: String, messageEid: String, audienceLimit: Int): Completable {
        return messageService.getMessage(networkEid, messageEid,
                messageEmbedProvider.getEmbed(audienceLimit, MessageRepository.MessageEmbedFlag.EVENT))
                .flatMapCompletable { remoteMessage ->
                    Completable.fromCallable {
                        dbHandler.addMessage(remoteMessage)
                    }
                }
    }
}
