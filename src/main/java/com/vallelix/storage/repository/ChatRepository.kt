/*
 * Holds chats in memory, keyed by eid. Each change writes the map and then pushes a Unit through a
 * trigger subject. Observers re-read the map on each trigger rather than receiving the changed
 * chat. The trigger starts with a value, so every new subscriber gets one immediate read.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.ChatModel
import com.vallelix.model.domain.ChatModel.ChatDetails.Group
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class ChatRepository @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler,
) {
    /**
     * A concurrent map, because writers and the IO-scheduler readers can run on different threads.
     */
    private val chatsMap: ConcurrentHashMap<String, ChatModel> = ConcurrentHashMap()
    private val updatedTrigger = BehaviorSubject.createDefault(Unit)

    fun observeChats(): Observable<List<ChatModel>> {
        return updatedTrigger
            .observeOn(ioScheduler)
            .map { chatsMap.values.sortedBy { it.eid } }
            .distinctUntilChanged()
    }

    fun observeChatByEid(eid: String): Observable<Optional<ChatModel>> {
        return updatedTrigger
            .observeOn(ioScheduler)
            .map { chatsMap[eid].toOptional() }
            .distinctUntilChanged()
    }

    fun saveChat(chat: ChatModel) {
        chatsMap[chat.eid] = chat
        updatedTrigger.onNext(Unit)
    }

    fun updateTitle(chatEid: String, title: String?) {
        // Does nothing for an unknown chat or one whose details are not a Group, so only group
        // chats carry a title and icon here.
        val chat = chatsMap[chatEid] ?: return
        val details = chat.details as? Group ?: return
        chatsMap[chatEid] = chat.copy(details = details.copy(title = title))
        updatedTrigger.onNext(Unit)
    }

    fun updateAvatar(chatEid: String, avatarUrl: String) {
        val chat = chatsMap[chatEid] ?: return
        val details = chat.details as? Group ?: return
        chatsMap[chatEid] = chat.copy(details = details.copy(iconThumbnailUrl = avatarUrl))
        updatedTrigger.onNext(Unit)
    }
}
