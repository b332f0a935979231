/*
 * Deletes a message on the server, then updates local storage. A comment is kept and marked as
 * deleted, while any other message type is removed. The server call is subscribed on the injected
 * IO scheduler, and the local step runs only after it completes, so a failed request leaves
 * storage unchanged.
 */
package com.vallelix.usecase

import com.vallelix.api.MessageService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class DeleteMessageUseCaseRx @Inject constructor(
    private val messageService: MessageService,
    private val dbHandler: IDBHandler,
    @IoScheduler private val scheduler: Scheduler,
) {
    fun execute(networkEid: String, messageEid: String, messageType: MessageModel.Type): Completable {
        return messageService
            .deleteMessage(networkEid, messageEid)
            .subscribeOn(scheduler)
            .andThen(
                Completable.fromCallable {
                    if (messageType == MessageModel.Type.COMMENT) {
                        softRemoveMessage(messageEid)
                    } else {
                        dbHandler.removeMessage(messageEid)
                    }
                },
            )
    }

    /**
     * Writes only when the comment is stored and not yet marked, so repeating the call changes
     * nothing. The marker is "author" when the active profile user's eid equals the comment
     * author's eid, otherwise "admin".
     */
    private fun softRemoveMessage(messageEid: String) {
        val message = dbHandler.getMessage(messageEid)
        if (message != null && message.deletedBy == null) {
            message.deletedBy = if (dbHandler.getActiveProfileUser()?.eid == message.embedded?.author?.eid) "author" else "admin"
            dbHandler.addMessage(message)
        }
    }
}
