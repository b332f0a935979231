/*
 * Holds the subscribe bodies and error listeners that message and group use cases wrap in Rx
 * streams. The comment, like and lock subscribers read the stored message, write the new state
 * through their use case, then enqueue the request. Each passes a callback the emitter and the
 * message read before the change, so that callback can settle the stream. The listeners pass
 * failures to their emitter with tryOnError, which doesn't deliver an error once the stream is
 * disposed.
 */
package com.vallelix.usecase

import com.vallelix.controller.recipient.RecipientsHelper
import com.vallelix.model.Group
import com.vallelix.model.Message
import com.vallelix.model.RecipientGroup
import com.vallelix.storage.repository.group.GroupRepository
import com.vallelix.storage.repository.message.MessageRepository
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.CompletableOnSubscribe
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.SingleEmitter

/*
 * The request halves of the optimistic message actions: each stores the new state, then sends it; the
 * callbacks roll the stored state back when the request fails.
 */

class AllowCommentsSubscribe(
    private val useCase: AllowCommentsForMessageUseCaseRx,
    private val messageEid: String,
    private val allowComments: Boolean,
    private val networkEid: String,
) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        // Read before updateMessage and handed to the callback.
        val message = useCase.dbHandler.getMessage(messageEid)
        useCase.updateMessage(message, allowComments)
        useCase.vallelixService.setMessageCommentable(networkEid, messageEid, allowComments)
            .enqueue(AllowCommentsCallback(useCase, allowComments, emitter, message))
    }
}

class LikeMessageSubscribe(
    private val useCase: LikeMessageUseCaseRx,
    private val messageEid: String,
    private val isLike: Boolean,
    private val networkEid: String,
) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        val message = useCase.dbHandler.getMessage(messageEid)
        useCase.updateMessage(message, isLike)
        // Liking and unliking are separate requests, chosen by isLike.
        val api = useCase.vallelixService
        (if (isLike) api.likeMessage(networkEid, messageEid) else api.unlikeMessage(networkEid, messageEid))
            .enqueue(LikeMessageCallback(useCase, emitter, message, isLike))
    }
}

class LockMessageSubscriber(
    val useCase: LockMessageUseCaseRx,
    private val messageEid: String,
    val lock: Boolean,
    private val networkEid: String,
) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        val message = useCase.dbHandler.getMessage(messageEid)
        useCase.updateMessage(message, lock)
        // This callback gets the subscriber itself, whose useCase and lock are public properties.
        useCase.vallelixService.lockMessage(networkEid, messageEid, lock).enqueue(LockMessageCallback(this, emitter, message))
    }
}

/** After joining, fetches the group so the stored copy shows the new membership. */
class JoinGroupSubscribe(
    private val useCase: JoinGroupUseCaseRx,
    private val networkEid: String,
    private val groupEid: String,
) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        // Only fetches the group; JoinGroupCallback gets the emitter to end the stream.
        useCase.api.getGroup(networkEid, groupEid).enqueue(JoinGroupCallback(useCase, emitter))
    }
}

/** Undoes the optimistic cancel and fails the stream. */
class CancelEventFailureListener(
    private val useCase: CancelEventUseCaseRx,
    private val event: Message,
    private val emitter: CompletableEmitter,
) : MessageRepository.ErrorListener {
    override fun onFailure(throwable: Throwable?) {
        // The event's permissions are restored and the event is stored again before the stream
        // fails. A null throwable becomes an IllegalStateException, so the stream always ends with
        // an error.
        useCase.updateMessagePermissions(event, false)
        useCase.dbHandler.addMessage(event)
        emitter.tryOnError(throwable ?: IllegalStateException("Cancelling the event failed"))
    }
}

class GroupsErrorListener(private val emitter: SingleEmitter<List<Group>>) : GroupRepository.ErrorListener {
    override fun onFailure(error: Throwable) {
        emitter.tryOnError(error)
    }
}

class ErrorCallback(private val emitter: ObservableEmitter<List<RecipientGroup>>) : RecipientsHelper.OnFailureListener {
    override fun onFailure(error: Throwable) {
        emitter.tryOnError(error)
    }
}
