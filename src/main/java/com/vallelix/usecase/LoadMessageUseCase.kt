/*
 * Fetches one message from the server and stores it with IDBHandler.addMessage, completing after
 * the store. Polls come from PollService, and every other type comes from MessageService with an
 * embed flag chosen by type.
 */
package com.vallelix.usecase

import com.vallelix.api.MessageService
import com.vallelix.api.PollService
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.message.MessageDetailEmbedProvider
import com.vallelix.storage.repository.message.MessageRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class LoadMessageUseCase @Inject constructor(
        private val dbHandler: IDBHandler,
        private val pollService: PollService,
        private val messageEmbedProvider: MessageDetailEmbedProvider,
        private val messageService: MessageService
) {

    /**
     * Event and news messages get their own embed flags, and every other non-poll type requests
     * FULL_MESSAGE. The first getEmbed argument is 0 here, where LoadEventUseCase passes its
     * audienceLimit.
     */
    fun execute(networkEid: String, messageEid: String, messageType: MessageModel.Type): Completable {
        val messageObservable = when (messageType) {
            MessageModel.Type.POLL -> pollService.getPoll(networkEid, messageEid)
            else -> messageService.getMessage(networkEid, messageEid, messageEmbedProvider.getEmbed(
                    0,
                    when (messageType) {
                        MessageModel.Type.EVENT -> MessageRepository.MessageEmbedFlag.EVENT
                        MessageModel.Type.NEWS -> MessageRepository.MessageEmbedFlag.NEWS
                        else -> MessageRepository.MessageEmbedFlag.FULL_MESSAGE
                    }))
        }

        return messageObservable.flatMapCompletable { remoteMessage ->
            Completable.fromCallable {
                dbHandler.addMessage(remoteMessage)
            }
        }
    }
}
