/*
 * Reinstates an event optimistically. The stored event's permissions and event flag are updated
 * and saved first, and then the repository's reinstate call is made. On success the event detail
 * is refetched with UPDATE_ONLY before completing. On reinstate failure, the local change is
 * reversed and saved before the error is emitted.
 */
package com.vallelix.usecase

import com.vallelix.model.Message
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.CacheOptions
import com.vallelix.storage.repository.message.MessageRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class ReinstateEventUseCaseRx @Inject constructor(
    private val dbHandler: IDBHandler,
    private val repository: MessageRepository,
    private val getEventDetailUseCase: GetEventDetailUseCase
) {
    fun execute(networkEid: String, messageEid: String): Completable = Completable.create { emitter ->
        val event = dbHandler.getEvent(messageEid)
        // A missing event completes at once without any request.
        if (event == null) {
            if (!emitter.isDisposed) {
                emitter.onComplete()
            }
        } else {
            updateMessagePermissions(event, true)
            dbHandler.addMessage(event)
            repository.reinstateEvent(networkEid, event.eid, object : MessageRepository.EventReinstateListener {
                override fun onSuccess() {
                    // Completion waits for this refresh; a refresh failure errors the Completable
                    // but leaves the local reinstated state in place.
                    getEventDetailUseCase.getEventDetail(networkEid, messageEid, event.numRecipients, CacheOptions.UPDATE_ONLY,
                        object : GetEventDetailUseCase.Listener {
                            override fun onSuccess(event: Message) {
                                if (!emitter.isDisposed) {
                                    emitter.onComplete()
                                }
                            }

                            override fun onFailure(t: Throwable) {
                                emitter.tryOnError(t)
                            }
                        })
                }
            }) { error ->
                updateMessagePermissions(event, false)
                // Saves the reversed state so the stored event no longer shows as reinstated.
                dbHandler.addMessage(event)
                emitter.tryOnError(error)
            }
        }
    }

    private fun updateMessagePermissions(message: Message, reinstated: Boolean) {
        // The !! throws for a message that has no event data.
        val event = message.event!!
        // The fourth constructor argument becomes !reinstated, and all other fields are copied
        // unchanged.
        message.event = Message.Event(event.start, event.end, event.isAllDay, !reinstated, event.location, event.responderCounts)

        // Permissions are a comma-separated string: "edit,reinstate" becomes "edit," when
        // reinstated, and a rollback appends ",reinstate" again.
        val newPermissions = if (reinstated) {
            message.endUserMetadata.permissions.replace("reinstate", "")
        } else {
            message.endUserMetadata.permissions + ",reinstate"
        }

        message.endUserMetadata.permissions = newPermissions
    }
}
