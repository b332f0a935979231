package com.vallelix.usecase

import com.vallelix.storage.repository.message.MessageRepository
import com.vallelix.util.tryOnComplete
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class SubscribeToMessageUseCaseRx @Inject constructor(private val repository: MessageRepository) {
    /** Turns notifications for the message on or off; the stored flag follows once the server agrees. */
    fun execute(networkEid: String, messageEid: String, isSubscribe: Boolean): Completable = Completable.create { emitter ->
        repository.updateMessageSubscription(
            networkEid, messageEid, isSubscribe,
            object : MessageRepository.MessageUpdateListener {
                override fun onSuccess() = emitter.tryOnComplete()
            },
        ) { emitter.tryOnError(it ?: IllegalStateException("Changing the subscription failed")) }
    }
}
