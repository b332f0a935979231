/*
 * Keeps a timeline watcher subscribed to one network, group or user timeline and reacts to each
 * pushed notification by refreshing, deleting or dropping the affected message in local storage.
 * execute wraps the watcher in Completable.using, so destroy is called when the returned
 * Completable is disposed or terminates. Inside, subscribeForEvents registers a listener and then
 * never completes, so the watch lasts until the caller disposes. Each notification goes to
 * handleEvent, which starts its work fire-and-forget and reports neither results nor failures back
 * to the subscriber.
 */
package com.vallelix.usecase

import androidx.annotation.VisibleForTesting
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Message
import com.vallelix.model.domain.MessageModel
import com.vallelix.service.NotificationBus
import com.vallelix.service.TimelineWatcher
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.CacheOptions
import com.vallelix.storage.repository.message.MessageRepository
import com.vallelix.util.executeIgnoreError
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import org.json.JSONObject
import javax.inject.Inject

class ListenForTimelineUpdatesUseCase @Inject constructor(
    private val dbHandler: IDBHandler,
    private val timelineWatcher: TimelineWatcher,
    private val messageRepository: MessageRepository,
    private val deleteMessageUseCaseRx: DeleteMessageUseCaseRx,
    @IoScheduler private val scheduler: Scheduler,
) {
    /**
     * The resource supplier hands back the injected watcher itself rather than building a new one,
     * and subscribeOn moves the watch registration onto the IO scheduler.
     */
    fun execute(networkEid: String, groupEid: String?, userEid: String?): Completable =
        Completable.using(
            { timelineWatcher }, { watcher -> subscribeForEvents(watcher, networkEid, groupEid, userEid) }, { watcher ->
            watcher.destroy() }
        ).subscribeOn(scheduler)

    private fun subscribeForEvents(watcher: TimelineWatcher, networkEid: String, groupEid: String?, userEid: String?): Completable =
        Completable.defer {
            // Group takes precedence over user, and network is used only when both are null; for
            // example groupEid "g1" with userEid "u1" gives GROUP.
            val type = when {
                groupEid != null -> TimelineType.GROUP
                userEid != null -> TimelineType.USER
                else -> TimelineType.NETWORK
            }
            watcher.watch(
                object : NotificationBus.ChannelListener {
                    override fun onNotification(data: JSONObject) {
                        // The container eid follows the same precedence as the timeline type:
                        // group, then user, then network.
                        handleEvent(data, networkEid, groupEid ?: userEid ?: networkEid)
                    }
                },
                type,
                networkEid,
                groupEid,
                userEid
            )

            // Notifications arrive through the listener, not through this stream, so the
            // Completable only ends by disposal, which triggers watcher.destroy.
            Completable.never()
        }

    @Suppress("ComplexMethod")
    @VisibleForTesting
    internal fun handleEvent(json: JSONObject, networkEid: String, containerEid: String = networkEid) {
        // optString yields an empty string for a missing key, so the check below skips
        // notifications that lack either field.
        val event = json.optString("event")
        val itemEid = json.optString("message")

        if (event.isEmpty() || itemEid.isEmpty()) return

        when (event) {
            "create", "update", "toggleLike", "unlike", "pin", "like", "rsvp" -> {
                val parent = json.optString("parent")
                // For replies the parent message is reloaded instead of the reply itself; with no
                // parent the item is loaded directly.
                loadMessage(parent.ifEmpty { itemEid }, networkEid, containerEid)
            }

            "delete" -> {
                // The stored message is read first to get its type for the delete; if no message
                // is stored, the chain errors and onErrorComplete ends it without deleting
                // anything.
                Single.fromCallable {
                    dbHandler.getMessage(itemEid)
                }
                    .flatMapCompletable {
                        deleteMessageUseCaseRx.execute(networkEid, itemEid, MessageModel.Type.fromLegacy(it!!.messageType))
                    }
                    .subscribeOn(scheduler)
                    .onErrorComplete()
                    .subscribe()
            }

            "unpin" -> {
                val itemParent = json.optString("parent")
                val parent = itemParent.ifEmpty { itemEid }
                // This lookup runs on the thread that delivered the notification, while only the
                // removal below is moved onto the scheduler.
                val oldest = dbHandler.getOldestMessage()

                // If the unpinned thread is the oldest stored message, the item is only removed
                // locally; otherwise the thread is reloaded from the repository.
                if (oldest != null && oldest.eid == parent) {
                    scheduler.executeIgnoreError { dbHandler.removeMessage(itemEid) }
                } else {
                    loadMessage(parent, networkEid, containerEid)
                }
            }
        }
    }

    private fun loadMessage(itemEid: String, networkEid: String, containerEid: String) {
        // Fire-and-forget refresh. Both the result and any failure are discarded. The message is
        // stored under the watched timeline, so a newly created one shows up there.
        messageRepository.getMessageDetails(
            networkEid,
            itemEid,
            setOf(containerEid),
            0,
            MessageRepository.MessageEmbedFlag.FULL_MESSAGE,
            CacheOptions.UPDATE_ONLY,
            object : MessageRepository.MessageCacheListener {
                override fun onSuccess(message: Message, origin: MessageRepository.ResultOrigin) {}
            },
            object : MessageRepository.ErrorListener {
                override fun onFailure(e: Throwable?) {}
            }
        )
    }
}
