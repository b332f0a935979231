/*
 * Records the current user's RSVP to an event optimistically. It first changes the cached event
 * and saves it locally, then sends the status to the server. If the server call fails, it writes
 * back a snapshot taken beforehand and saves the event again. updateAttendingList adjusts the
 * per-status counts and the RSVP field, and updateAudienceOnRsvpStatus moves the user within the
 * audience list, which is ordered by status sortValue. If no event is stored for the id, the
 * Completable completes at once with no change.
 */
package com.vallelix.usecase

import com.vallelix.model.Message
import com.vallelix.model.User
import com.vallelix.model.domain.HasEventModel
import com.vallelix.model.domain.toMessageRsvpStatus
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.message.MessageRepository
import com.vallelix.storage.repository.user.UserRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class ChangeEventResponseUseCaseRx @Inject constructor(
    private val dbHandler: IDBHandler,
    private val messageRepository: MessageRepository,
    private val userRepository: UserRepository
) {
    fun execute(networkEid: String, messageEid: String, response: HasEventModel.EventResponse): Completable {
        return Completable.create { emitter ->
            val message = dbHandler.getEvent(messageEid)
            // The stored event is a shared cached instance, so the parts changed below are kept
            // aside and put back if the server update fails, undoing the local change.
            val restore = message?.let { stored ->
                val rsvp = stored.endUserMetadata.rsvp
                // Copies are taken because updateAttendingList mutates the live map and list in
                // place, and the Runnable writes these copies back into the same instances.
                val counts = HashMap(stored.event!!.responderCounts)
                val audience = ArrayList(stored.embedded!!.audience)
                Runnable {
                    stored.endUserMetadata.rsvp = rsvp
                    stored.event!!.responderCounts.apply { clear(); putAll(counts) }
                    stored.embedded!!.audience.apply { clear(); addAll(audience) }
                }
            }
            if (message != null && restore != null) {
                val status = response.toMessageRsvpStatus()
                val user = userRepository.getCurrentUser()!!
                updateAttendingList(message, status, user)
                dbHandler.addMessage(message)
                val params = MessageRepository.MessageRsvpStatusParams(networkEid, messageEid, status)
                // Completion comes only from these callbacks, so the Completable stays pending
                // until the server answers, while the local save above is already visible.
                messageRepository.updateRsvpStatus(params, {
                    if (!emitter.isDisposed)
                        emitter.onComplete()
                }, { error ->
                    // Restore the unmodified event when the update fails
                    restore.run()
                    dbHandler.addMessage(message)
                    if (!emitter.isDisposed)
                        emitter.onError(error)
                })
            } else {
                if (!emitter.isDisposed)
                    emitter.onComplete()
            }
        }
    }

    private fun updateAttendingList(
        message: Message,
        status: Message.RsvpStatus,
        user: User
    ): Message {
        val endUser = message.endUserMetadata
        val oldStatus = endUser.rsvp
        val event = message.event!!

        val responseCount = event.responderCounts
        // Both statuses must already be keys, since getValue throws for a missing one. For
        // example, old count 5 and new count 2 become 4 and 3, while re-sending the same status
        // adds and subtracts on one key and leaves it unchanged.
        responseCount[status] = responseCount.getValue(status) + 1
        responseCount[oldStatus] = responseCount.getValue(oldStatus) - 1

        val embedded = message.embedded!!
        updateAudienceOnRsvpStatus(embedded.audience, status, user)
        endUser.rsvp = status

        return message
    }

    private fun updateAudienceOnRsvpStatus(
        audience: MutableList<User>,
        status: Message.RsvpStatus,
        user: User
    ) {
        val listSize = audience.size
        val iter = audience.listIterator()

        val updatedUser = user.copy(meta = User.Meta(rsvp = status))

        var addedUser = false
        while (iter.hasNext()) {
            // nextIndex reads the element that the following next() returns, so the new entry goes
            // before the first user whose status is unset or sorts at or after the new one. For
            // example, sortValues [1 (this user), 3, unset] with new value 2 end as [2, 3, unset].
            val currentUser = audience[iter.nextIndex()]
            val rsvp = currentUser.meta?.rsvp
            val isSuitablePosition = rsvp == null || status.sortValue <= rsvp.sortValue
            if (!addedUser && isSuitablePosition) {
                iter.add(updatedUser)
                addedUser = true
            }
            iter.next()
            if (currentUser.eid == user.eid) {
                iter.remove()
            }
        }
        // A changed size means only one of insert and remove happened. An insert with no earlier
        // entry drops the last element to keep the length, and a removal with no insert point
        // appends the user at the end.
        if (audience.size != listSize) {
            if (addedUser) {
                audience.removeAt(audience.size - 1)
            } else {
                audience.add(updatedUser)
            }
        }
    }
}
