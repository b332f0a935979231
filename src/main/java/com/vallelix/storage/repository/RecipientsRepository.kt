/*
 * Holds the recipient lists of messages in memory, keyed by message eid, and streams the list for
 * one message. Both writers mutate the single map held by the subject and push that same map
 * again. Every observer then rereads its entry on the IO scheduler, and distinctUntilChanged keeps
 * only changed lists.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.RecipientModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class RecipientsRepository @Inject constructor(
    @param:IoScheduler private val scheduler: Scheduler
) {
    private val messageRecipientsCollection =
        BehaviorSubject.createDefault(ConcurrentHashMap<String, List<RecipientModel>>())

    fun observeRecipeintsByMessage(messageEid: String): Observable<List<RecipientModel>> = messageRecipientsCollection
        .observeOn(scheduler)
        .map { it[messageEid].orEmpty() }
        .distinctUntilChanged()

    fun saveMessageRecipients(messageEid: String, recipients: List<RecipientModel>) {
        // Replaces any earlier list stored for the message.
        messageRecipientsCollection.value!!.let {
            it[messageEid] = recipients
            messageRecipientsCollection.onNext(it)
        }
    }

    @Synchronized
    fun addMessageRecipients(messageEid: String, recipients: List<RecipientModel>) {
        messageRecipientsCollection.value!!.let { map ->
            map[messageEid] = (map[messageEid] ?: emptyList()) + recipients
            messageRecipientsCollection.onNext(map)
        }
    }
}
