package com.vallelix.usecase

import com.vallelix.model.Message
import com.vallelix.storage.repository.CacheOptions
import com.vallelix.storage.repository.message.MessageRepository
import javax.inject.Inject

class GetEventDetailUseCase @Inject constructor(private val repository: MessageRepository) {

    interface Listener {
        fun onSuccess(msg: Message)
        fun onFailure(t: Throwable)
    }

    /**
     * Loads the event with its event embed; numRecipients sizes the embedded audience. With CACHE_AND_UPDATE the
     * listener can hear twice: the stored copy, then the fetched one.
     */
    fun getEventDetail(networkEid: String, messageEid: String, numRecipients: Int, cacheOptions: CacheOptions, listener: Listener) {
        repository.getMessageDetails(
            networkEid, messageEid, numRecipients, MessageRepository.MessageEmbedFlag.EVENT, cacheOptions,
            object : MessageRepository.MessageCacheListener {
                override fun onSuccess(message: Message, origin: MessageRepository.ResultOrigin) = listener.onSuccess(message)
            },
        ) { listener.onFailure(it ?: IllegalStateException("Loading event $messageEid failed")) }
    }
}
