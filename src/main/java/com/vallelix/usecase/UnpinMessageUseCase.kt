/*
 * Unpins a message optimistically. It records the stored pin info and pinner, clears them locally,
 * and then calls the server. If either step fails, the recorded values are written back and the
 * error still propagates.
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
import javax.inject.Inject

class UnpinMessageUseCase @Inject constructor(
    private val timelineService: TimelineService,
    private val dbHandler: IDBHandler,
    private val userRepository: UserRepository
) {

    /**
     * The request is built with the id of the first present active user. If no such user appears
     * before the stream completes, it fails.
     */
    fun execute(messageEid: String, networkEid: String): Completable = userRepository.observeActiveUser()
        .filterSome()
        .firstOrError()
        .flatMapCompletable { user ->
            val pinRequest = PinRequest(messageEid, user.eid)
            // These values are captured before the local change, so a rollback restores what was
            // stored when execute ran.
            val savedMessage = dbHandler.getMessage(messageEid)
            val savedPinnedInfo = savedMessage?.pinned
            val savedPinner = savedMessage?.embedded?.pinner

            // defer builds the server call only after the local unpin succeeds. doOnError covers
            // failures of both the local step and the server step.
            unpinMessageLocally(messageEid)
                .andThen(Completable.defer { timelineService.unpinMessage(networkEid, pinRequest) })
                .doOnError { rollbackMessage(messageEid, savedPinnedInfo, savedPinner) }
        }

    private fun unpinMessageLocally(messageEid: String) = Completable.fromCallable {
        // A message missing from storage fails the Completable with this exception, and the server
        // is not called.
        val message = dbHandler.getMessage(messageEid) ?: throw Exception("Message should not be null")
        message.apply {
            pinned = null
            embedded?.pinner = null
        }
        dbHandler.addMessage(message)
    }

    private fun rollbackMessage(
        messageEid: String,
        pinnedInfo: Message.Pinned?,
        pinner: User?
    ) {
        // The rollback does nothing if the message is no longer stored. If embedded is null, the
        // pinner is not restored.
        dbHandler.getMessage(messageEid)?.apply {
            this.pinned = pinnedInfo
            this.embedded?.pinner = pinner
        }?.also { dbHandler.addMessage(it) }
    }
}
