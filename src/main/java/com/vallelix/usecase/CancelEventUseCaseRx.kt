/*
 * Cancels an event by first marking the stored copy as cancelled and swapping its permissions,
 * then sending the repository cancel request. On success it refetches the event detail with
 * UPDATE_ONLY before completing. Failures go to CancelEventFailureListener, which is given this
 * use case, the event and the emitter. updateMessagePermissions toggles in both directions.
 */
package com.vallelix.usecase

import com.vallelix.model.Message
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.CacheOptions
import com.vallelix.storage.repository.message.MessageRepository

import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class CancelEventUseCaseRx @Inject constructor(internal val dbHandler: IDBHandler,
                           internal val repository: MessageRepository,
                           internal val getEventDetailUseCase: GetEventDetailUseCase) {

    fun execute(networkEid: String, messageEid: String): Completable {
        return Completable.create { emitter ->
            val event = dbHandler.getEvent(messageEid)
            // A missing local event ends the call without any network request.
            if (event == null) {
                if (!emitter.isDisposed) {
                    emitter.onComplete() // Complete without error if the event is not stored locally
                }
            } else {
                updateMessagePermissions(event, true)
                dbHandler.addMessage(event) // First update permissions locally

                repository.cancelEvent(networkEid, event.eid, object : MessageRepository.EventCancelListener {
                    override fun onSuccess() {
                        // Uses the recipient count of the local event. Completion waits for this
                        // refetch, so a refetch failure is reported as an error even though the
                        // cancel succeeded.
                        getEventDetailUseCase.getEventDetail(networkEid, messageEid, event.numRecipients, CacheOptions.UPDATE_ONLY,
                            object : GetEventDetailUseCase.Listener {
                            override fun onSuccess(msg: Message) {
                                if (!emitter.isDisposed) {
                                    emitter.onComplete()
                                }
                            }

                            override fun onFailure(t: Throwable) {
                                emitter.tryOnError(t)
                            }
                        })
                    }
                }, CancelEventFailureListener(this, event, emitter))
            }
        }

    }

    internal fun updateMessagePermissions(message: Message, cancelled: Boolean) {
        // Throws NullPointerException if the message carries no event.
        val event = message.event!!
        // Builds a new Event that keeps every field except the cancelled flag.
        message.event = Message.Event(
            event.start,
            event.end, event.isAllDay, cancelled, event.location, event.responderCounts
        )
        val endUserMetadata = message.endUserMetadata
        val permissions = endUserMetadata.permissions
        // Plain substring replace: for example "reply,cancel" becomes "reply,reinstate" when
        // cancelled, and the reverse when not. Every occurrence of the word in the string changes.
        message.endUserMetadata.permissions = if (cancelled) permissions.replace("cancel", "reinstate") else permissions.replace("reinstate", "cancel")
    }
}
