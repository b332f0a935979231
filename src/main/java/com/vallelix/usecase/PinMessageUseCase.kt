/*
 * Pins a message optimistically. The local copy is first marked pinned by the active profile user.
 * The pin request then goes to the timeline service, and if anything fails, the earlier pin state
 * and pinner are written back. The request's user eid comes from the first active user the
 * repository emits, and a null time sends no end date.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.TimelineService
import com.vallelix.api.models.PinRequest
import com.vallelix.model.Message
import com.vallelix.model.User
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.UserRepository
import io.reactivex.rxjava3.core.Completable
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import javax.inject.Inject

class PinMessageUseCase @Inject constructor(
    private val timelineService: TimelineService,
    private val dbHandler: IDBHandler,
    private val userRepository: UserRepository
) {
    fun execute(messageEid: String, networkEid: String, time: LocalDateTime?): Completable {
        // Waits for the first present active user; if the stream ends without one, firstOrError
        // fails the Completable and nothing is pinned.
        return userRepository.observeActiveUser().filterSome().firstOrError().flatMapCompletable {
            // A chosen time is read in the device's time zone and sent with its offset, so a local
            // 14:00 in a +01:00 zone is sent as 14:00+01:00.
            val pinRequest = PinRequest(
                messageEid,
                it.eid,
                time?.let { ZonedDateTime.of(it, ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) }
            )
            // These are captured before the local write so the rollback can put them back.
            val message = dbHandler.getMessage(messageEid)
            val previousPin = message?.pinned
            val previousPinner = message?.embedded?.pinner
            // defer keeps the request from being built until the local save has finished; an error
            // from either step triggers the rollback.
            pinMessageLocally(messageEid, time)
                .andThen(Completable.defer { timelineService.pinMessage(networkEid, pinRequest) })
                .doOnError { rollbackMessage(messageEid, previousPin, previousPinner) }
        }
    }

    /**
     * Throws when the message isn't stored, which fails the chain before any request is sent.
     */
    private fun pinMessageLocally(messageEid: String, chosenDate: LocalDateTime?) = Completable.fromCallable {
        dbHandler.getMessage(messageEid)?.apply {
            pinned = Message.Pinned(chosenDate?.let { ZonedDateTime.of(it, ZoneId.systemDefault()) })
            embedded?.pinner = dbHandler.activeProfileUser
            dbHandler.addMessage(this)
        } ?: run { throw Exception("Message should not be null") }
    }

    // Restores the pin state the message had before the failed request
    private fun rollbackMessage(messageEid: String, previousPin: Message.Pinned?, previousPinner: User?) {
        // There is nothing to restore if the message is no longer stored.
        val message = dbHandler.getMessage(messageEid) ?: return
        message.pinned = previousPin
        message.embedded?.pinner = previousPinner
        dbHandler.addMessage(message)
    }
}
