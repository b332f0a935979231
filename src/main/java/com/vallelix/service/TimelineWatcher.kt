/*
 * Subscribes one listener to a timeline's channel on the NotificationBus and remembers the pair,
 * so the next watch or destroy can unsubscribe it; both methods are synchronized on the watcher.
 */
package com.vallelix.service

import com.vallelix.usecase.TimelineType
import javax.inject.Inject

/**
 * Listens to one timeline's emitter channel ("timeline:<network>", or with ":group:<eid>" or
 * ":user:<eid>" appended) until destroyed. Each watch replaces the previous one.
 */
class TimelineWatcher @Inject constructor(private val notificationBus: NotificationBus) {
    private var watched: Pair<String, NotificationBus.ChannelListener>? = null

    @Synchronized
    fun watch(listener: NotificationBus.ChannelListener, type: TimelineType, networkEid: String, groupEid: String?, userEid: String?) {
        // Unsubscribing first keeps at most one subscription alive per watcher.
        destroy()
        val channel = when (type) {
            // A GROUP or USER timeline without its eid throws IllegalArgumentException here, after
            // the old subscription is already gone.
            TimelineType.GROUP -> "timeline:$networkEid:group:${requireNotNull(groupEid)}"
            TimelineType.USER -> "timeline:$networkEid:user:${requireNotNull(userEid)}"
            TimelineType.NETWORK -> "timeline:$networkEid"
        }
        notificationBus.subscribe(channel, listener)
        watched = channel to listener
    }

    @Synchronized
    fun destroy() {
        watched?.let { (channel, listener) -> notificationBus.unsubscribe(channel, listener) }
        watched = null
    }
}
