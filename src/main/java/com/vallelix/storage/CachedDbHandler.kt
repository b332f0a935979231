/*
 * Wraps another IDBHandler and keeps in-memory copies of networks, messages and the active user,
 * plus sets of message ids indexed by container and by parent. Each write updates the cache first
 * and then passes the call on to the inner handler. Reads by container, parent or message type
 * query the inner handler once per key and record that key in cachedContainers; later reads for
 * that key are answered from memory. Calls that change several maps or index sets together hold
 * the instance lock, while single-key lookups use the concurrent maps without locking. Group, app,
 * menu, task, event-range and announcement calls pass straight through.
 */
package com.vallelix.storage

import com.vallelix.model.Application
import com.vallelix.model.Group
import com.vallelix.model.GroupType
import com.vallelix.model.Message
import com.vallelix.model.Network
import com.vallelix.model.User
import com.vallelix.model.domain.HasStatusModel
import com.vallelix.model.domain.PlatformAnnouncementModel
import com.vallelix.model.entities.MenuEntity
import org.threeten.bp.ZonedDateTime
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

class CachedDbHandler(private val innerHandler: IDBHandler) : IDBHandler {
    /**
     * Null means the user is not loaded yet or was cleared; getActiveProfileUser then asks the
     * inner handler again.
     */
    private val activeUser: AtomicReference<User?> = AtomicReference()
    private val networks: ConcurrentHashMap<String, Network> = ConcurrentHashMap()
    private val messages: ConcurrentHashMap<String, Message> = ConcurrentHashMap()
    /**
     * Holds only ids, which are resolved against messages at read time, so an id whose message is
     * gone is skipped by mapNotNull.
     */
    private val messagesByContainer: ConcurrentHashMap<String, MutableSet<String>> = ConcurrentHashMap()
    /**
     * Maps a parent eid to the ids of its comments, filled from each message's parentEid.
     */
    private val messagesByParent: ConcurrentHashMap<String, MutableSet<String>> = ConcurrentHashMap()

    // Keys (container, parent or message type) whose messages were already loaded from the database
    private val cachedContainers: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * The returned id comes from the inner handler; the cache entry is keyed by eid.
     */
    override fun addNetwork(network: Network): Long {
        networks[network.eid] = network
        return innerHandler.addNetwork(network)
    }

    /**
     * A miss reads through to the inner handler. Only non-null results are stored, so an unknown
     * eid queries the inner handler on every call.
     */
    override fun getNetwork(eid: String): Network? {
        var network = networks[eid]
        if (network == null) {
            network = innerHandler.getNetwork(eid)
            if (network != null) {
                networks[eid] = network
            }
        }

        return network
    }

    /**
     * Clears the in-memory state before the inner handler's data, so no read sees cached networks
     * or messages that the inner handler no longer has.
     */
    override fun clearNetworkData() {
        clearCache()
        innerHandler.clearNetworkData()
    }

    override fun addMessages(messages: List<Message>, containerId: String?): Boolean {
        // A null containerId indexes the messages only under their parents, not under any
        // container.
        addMessagesToCache(messages, *(if (containerId == null) emptyArray<String>() else arrayOf(containerId)))
        return innerHandler.addMessages(messages, containerId)
    }

    override fun saveMessages(messages: List<Message>, containerId: String): Boolean {
        synchronized(this) {
            // Resetting the set first means the container's index holds only this list, though
            // older messages stay in messages. The key is not added to cachedContainers, so the
            // first getAllMessagesByContainer for it still loads from the inner handler.
            messagesByContainer[containerId] = mutableSetOf()
            addMessagesToCache(messages, containerId)
        }
        return innerHandler.saveMessages(messages, containerId)
    }

    override fun saveComments(messages: List<Message>, parentEid: String) {
        synchronized(this) {
            // The parent's set is emptied, then refilled from each message's own parentEid, so
            // only messages whose parentEid equals parentEid are listed under it.
            messagesByParent[parentEid] = mutableSetOf()
            addMessagesToCache(messages)
        }
        return innerHandler.saveComments(messages, parentEid)
    }

    override fun addMessage(message: Message, vararg containerIds: String): Long {
        addMessagesToCache(listOf(message), *containerIds)
        return innerHandler.addMessage(message, *containerIds)
    }

    override fun addMessages(messages: List<Message>) {
        addMessagesToCache(messages)
        return innerHandler.addMessages(messages)
    }

    override fun addMessage(message: Message) {
        addMessagesToCache(listOf(message))
        return innerHandler.addMessage(message)
    }

    override fun removeMessage(messageEid: String): Long {
        removeMessageFromCache(messageEid)
        return innerHandler.removeMessage(messageEid)
    }

    override fun getMessage(messageEid: String): Message? {
        var message = messages[messageEid]
        if (message == null) {
            message = innerHandler.getMessage(messageEid)
            if (message != null) {
                messages[messageEid] = message
            }
        }
        return message
    }

    override fun getComments(parentEid: String): List<Message> {
        // The check runs outside the lock, so concurrent first calls may each query the inner
        // handler; each one replaces the index with its full result.
        if (!cachedContainers.contains(parentEid)) {
            synchronized(this) {
                val comments = innerHandler.getComments(parentEid)
                // LinkedHashSet keeps the inner handler's order and discards ids added to this
                // parent before the load.
                messagesByParent[parentEid] = LinkedHashSet(comments.map { it.eid })

                comments.forEach {
                    messages[it.eid] = it
                }

                // Marked only after the index and messages are filled, so a thread that sees the
                // key finds complete data.
                cachedContainers.add(parentEid)
            }
        }

        // The list is built under the lock and then sorted with the newest sortDate first.
        return synchronized(this) { messagesByParent[parentEid]?.mapNotNull { messages[it] } }.orEmpty().sortedByDescending { it.sortDate }
    }

    override fun getAllMessagesByContainer(containerEid: String, placePinnedMessageOnTheTop: Boolean): List<Message> {
        if (!cachedContainers.contains(containerEid)) {
            synchronized(this) {
                val containerMessages = innerHandler.getAllMessagesByContainer(
                    containerEid,
                    placePinnedMessageOnTheTop,
                )
                // Replaces any ids gathered by earlier adds with the inner handler's full list.
                messagesByContainer[containerEid] = LinkedHashSet(containerMessages.map { it.eid })

                containerMessages.forEach {
                    messages[it.eid] = it
                }

                cachedContainers.add(containerEid)
            }
        }

        val containerMessages = synchronized(this) { messagesByContainer[containerEid]?.mapNotNull { messages[it] } }
            .orEmpty()
            .sortedByDescending { it.sortDate }

        return if (placePinnedMessageOnTheTop) {
            // sortedBy is stable, so pinned messages move to the front and keep the date order
            // within each group: dates 3, 2 (pinned), 1 become 2, 3, 1.
            containerMessages.sortedBy { if (it.pinned != null) 0 else 1 }
        } else {
            containerMessages
        }
    }

    override fun getAllMessagesByType(messageType: String): List<Message> {
        // Types use the same cachedContainers set as container and parent ids. No per-type index
        // is kept.
        if (!cachedContainers.contains(messageType)) {
            synchronized(this) {
                innerHandler.getAllMessagesByType(messageType).forEach {
                    messages[it.eid] = it
                }

                cachedContainers.add(messageType)
            }
        }

        // Filters every cached message, so messages of this type added through any other method
        // are included too.
        return messages.values.filter { message -> message.messageType == messageType }.sortedByDescending { it.sortDate }
    }

    /**
     * Events are stored as messages, so they are served from the same cache.
     */
    override fun getEvent(eventEid: String): Message? = getMessage(eventEid)

    override fun updateRsvpStatus(messageEid: String, status: Message.RsvpStatus) {
        // Only a cached copy is changed, and it is changed in place. A message missing from the
        // cache is updated only by the inner handler.
        val message = messages.values.firstOrNull { message -> message.eid == messageEid }
        message?.endUserMetadata?.rsvp = status
        return innerHandler.updateRsvpStatus(messageEid, status)
    }

    override fun updateMessageRead(messageEid: String, read: Boolean) {
        // Same pattern as updateRsvpStatus: the cached object is changed in place, and any list
        // already returned that holds it shows the new flag.
        val message = messages.values.firstOrNull { message -> message.eid == messageEid }
        message?.endUserMetadata?.read = read
        return innerHandler.updateMessageRead(messageEid, read)
    }

    override fun clearAllMessages() {
        // Clearing the loaded keys together with the maps makes the next read for each container,
        // parent or type query the inner handler again.
        synchronized(this) {
            messages.clear()
            messagesByContainer.clear()
            messagesByParent.clear()
            cachedContainers.clear()
        }
        innerHandler.clearAllMessages()
    }

    override fun clearAllEvents() {
        synchronized(this) {
            // filterValues builds a separate map, so removing entries does not change what the
            // loop walks. The nested lock in removeMessageFromCache is the same monitor, which the
            // JVM lets one thread re-enter.
            messages.filterValues { message -> message.messageType == "event" }.keys.forEach { removeMessageFromCache(it) }
        }
        return innerHandler.clearAllEvents()
    }

    override fun getActiveProfileUser(): User? {
        var user = activeUser.get()
        if (user == null) {
            // A null result is not stored, so a missing profile user is asked for again on each
            // call.
            user = innerHandler.getActiveProfileUser()
            if (user != null) {
                activeUser.set(user)
            }
        }

        return user
    }

    override fun replaceUser(user: User, isActiveProfile: Boolean): Long {
        // Only the active profile is cached; replacing any other user goes to the inner handler
        // alone.
        if (isActiveProfile) {
            activeUser.set(user)
        }
        return innerHandler.replaceUser(user, isActiveProfile)
    }

    override fun clearAllUsers() {
        // Cleared before the inner call so a later read reloads the user from the inner handler.
        activeUser.set(null)
        return innerHandler.clearAllUsers()
    }

    override fun clearEntireDatabase() {
        clearCache()
        return innerHandler.clearEntireDatabase()
    }

    // Caches the messages and indexes them by their parent and by each of the given containers
    private fun addMessagesToCache(messages: List<Message>, vararg targetContainers: String) {
        synchronized(this) {
            messages.forEach { this.messages[it.eid] = it }
            // Messages are grouped by parentEid. Messages with a null parent get no parent entry.
            messages.groupBy { it.parentEid }.forEach { (parent, messages) ->
                if (parent != null) {
                    messagesByParent.getOrPut(parent) {
                        mutableSetOf()
                    }.addAll(messages.map { it.eid })
                }
            }

            // Every given container receives the ids of every message. getOrPut creates the set on
            // first use; these plain sets are changed only while the lock is held.
            targetContainers.forEach { container ->
                messagesByContainer.getOrPut(container) {
                    mutableSetOf()
                }.addAll(messages.map { it.eid })
            }
        }
    }

    private fun removeMessageFromCache(messageEid: String) {
        synchronized(this) {
            messages.remove(messageEid)

            // Walks every container and parent set, so the cost grows with the number of indexed
            // keys.
            messagesByContainer.forEach { (containerId, messages) ->
                messages.remove(messageEid)
                messagesByContainer[containerId] = messages
            }

            messagesByParent.forEach { (parent, messages) ->
                messages.remove(messageEid)
                messagesByParent[parent] = messages
            }
        }
    }

    private fun clearCache() {
        synchronized(this) {
            // Unlike clearAllMessages, this also drops the active user and the networks.
            activeUser.set(null)
            networks.clear()
            messages.clear()
            messagesByContainer.clear()
            messagesByParent.clear()
            cachedContainers.clear()
        }
    }

    /**
     * From here on, calls reach the inner handler without touching the cache, so groups, apps,
     * menus and announcements are never held in memory.
     */
    override fun addGroup(group: Group?) = innerHandler.addGroup(group)

    override fun addGroups(groups: List<Group>?) = innerHandler.addGroups(groups)

    override fun clearAllApps() = innerHandler.clearAllApps()

    override fun clearAllGroupTypes() = innerHandler.clearAllGroupTypes()

    override fun clearAllNews() = innerHandler.clearAllNews()

    override fun clearGroups() = innerHandler.clearGroups()

    override fun clearPlatformAnnouncement() = innerHandler.clearPlatformAnnouncement()

    /**
     * Event ranges are read from the inner handler, not from cached messages. They are unaffected
     * by rsvp changes that exist only in the cache.
     */
    override fun getFutureEvents(authorEid: String?, rsvpStatus: Message.RsvpStatus?): List<Message>? =
        innerHandler.getFutureEvents(authorEid, rsvpStatus)

    override fun getGroup(groupEid: String?): Group? = innerHandler.getGroup(groupEid)

    override fun getGroupTypes(networkEid: String?): List<GroupType>? = innerHandler.getGroupTypes(networkEid)

    override fun getMenu(networkEid: String): List<MenuEntity>? = innerHandler.getMenu(networkEid)

    override fun getMyGroups(groupType: String?): List<Group>? = innerHandler.getMyGroups(groupType)

    override fun getNetworkAppById(networkEid: String?, appEid: String?): Application? = innerHandler.getNetworkAppById(networkEid, appEid)

    override fun getNetworkApps(networkEid: String?): List<Application>? = innerHandler.getNetworkApps(networkEid)

    override fun getNewestEventDate(): ZonedDateTime? = innerHandler.getNewestEventDate()

    override fun getNewsByStatus(status: HasStatusModel.Status): List<Message>? = innerHandler.getNewsByStatus(status)

    override fun getOldestEventDate(): ZonedDateTime? = innerHandler.getOldestEventDate()

    override fun getOldestMessage(): Message? = innerHandler.getOldestMessage()

    override fun getPastEvents(authorEid: String?, rsvpStatus: Message.RsvpStatus?): List<Message>? =
        innerHandler.getPastEvents(authorEid, rsvpStatus)

    override fun getPinnedMessage(): Message? = innerHandler.getPinnedMessage()

    override fun getPlatformAnnouncement(): PlatformAnnouncementModel? = innerHandler.getPlatformAnnouncement()

    override fun getTasks(networkEid: String): List<Message>? = innerHandler.getTasks(networkEid)

    override fun replaceApps(apps: List<Application>?, networkEid: String?): Boolean = innerHandler.replaceApps(apps, networkEid)

    override fun replaceGroupTypes(groupTypes: List<GroupType>?, networkEid: String?): Boolean =
        innerHandler.replaceGroupTypes(groupTypes, networkEid)

    override fun saveMenu(networkEid: String, menuEntityList: List<MenuEntity>) = innerHandler.saveMenu(networkEid, menuEntityList)

    override fun savePlatformAnnouncement(platformAnnouncementModel: PlatformAnnouncementModel) =
        innerHandler.savePlatformAnnouncement(platformAnnouncementModel)

    /**
     * Task messages go only to the inner handler. getMessage may later load one on a cache miss.
     */
    override fun saveTasks(networkEid: String, messages: List<Message>) = innerHandler.saveTasks(networkEid, messages)

    /**
     * The task's completion is changed only in the inner handler; a cached copy of the same
     * message keeps its old state.
     */
    override fun updateTaskStatus(networkEid: String, messageEid: String, completed: Boolean, user: User?) =
        innerHandler.updateTaskStatus(networkEid, messageEid, completed, user)
}
