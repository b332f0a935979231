/*
 * Locks or unlocks a message. Polls go through LockPollUseCaseRx, and every other type is wrapped
 * in a Completable driven by LockMessageSubscriber. That subscriber receives this use case, so its
 * callback can reach updateMessage, which on failure is called with the opposite of the requested
 * flag.
 */
package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.model.Message
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class LockMessageUseCaseRx @Inject constructor(
    private val lockPollUseCaseRx: LockPollUseCaseRx,
    internal val vallelixService: VallelixService,
    internal val dbHandler: IDBHandler,
) {
    fun execute(
        networkEid: String,
        messageEid: String,
        messageType: MessageModel.Type,
        lock: Boolean,
    ): Completable {
        return if (messageType == MessageModel.Type.POLL) {
            lockPollUseCaseRx.execute(networkEid, messageEid, lock)
        } else {
            Completable.create(
                LockMessageSubscriber(
                    useCase = this,
                    messageEid = messageEid,
                    lock = lock,
                    networkEid = networkEid,
                ),
            )
        }
    }

    /**
     * Writes only when a message is stored and its lock flag differs from the requested one.
     */
    internal fun updateMessage(message: Message?, lock: Boolean) {
        // A null message, which the callback may pass, makes this a no-op.
        if (message != null && lock != message.isLocked) {
            message.isLocked = lock
            dbHandler.addMessage(message)
        }
    }
}
