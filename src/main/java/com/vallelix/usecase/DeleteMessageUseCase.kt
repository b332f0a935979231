/*
 * Wraps the repository's message deletion in a listener pair, turning missing ids and null errors
 * into exceptions.
 */
package com.vallelix.usecase

import com.vallelix.storage.repository.message.MessageRepository
import javax.inject.Inject

class DeleteMessageUseCase @Inject constructor(private val repository: MessageRepository) {

    interface Listener {
        fun onSuccess()
        fun onFailure(e: Throwable)
    }

    /** Deletes on the server, then removes the stored copy. */
    fun deleteMessage(networkEid: String?, messageEid: String?, listener: Listener) {
        // A null id fails at once, without calling the repository.
        if (networkEid == null || messageEid == null) {
            listener.onFailure(IllegalArgumentException("No message to delete"))
            return
        }
        // A null error from the repository is reported as an IllegalStateException naming the
        // message.
        repository.deleteMessage(
            networkEid, messageEid,
            object : MessageRepository.MessageDeletedListener {
                override fun onSuccess() = listener.onSuccess()
            },
        ) { listener.onFailure(it ?: IllegalStateException("Deleting $messageEid failed")) }
    }
}
