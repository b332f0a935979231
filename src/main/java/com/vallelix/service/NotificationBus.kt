/*
 * Keeps local listeners per channel name and mirrors those channels onto the emitter socket. The
 * first listener on a channel creates its list; if the socket is connected, it also registers a
 * socket listener and emits a "subscribe" that carries the access token. Removing the last
 * listener drops the channel and emits "unsubscribe". Each socket message is fanned out to every
 * listener of its channel. On reaching CONNECTED, all known channels are registered again and
 * subscribed in one emit, which picks up channels added while disconnected.
 */
package com.vallelix.service

import javax.inject.Inject
import javax.inject.Singleton
import android.util.Log
import com.vallelix.service.emitter.EmitterSocket
import com.vallelix.util.SharedStorageUtils
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@Singleton
class NotificationBus @Inject constructor(
    private val emitterSocket: EmitterSocket,
    private val sharedStorageUtils: SharedStorageUtils
) {
    /**
     * Concurrent map plus copy-on-write lists let threads subscribe and unsubscribe while messages
     * are being delivered; delivery iterates over a snapshot of each list.
     */
    private val channelListenerLists = ConcurrentHashMap<String, CopyOnWriteArrayList<ChannelListener>>()

    init {
        emitterSocket.addStatusListener(EmitterSocket.Status.CONNECTED, object : EmitterSocket.StatusListener {
            override fun onStatusChange() {
                subscribeToAllChannelsRemote()
            }
        })
    }

    /**
     * A listener already on the channel is not added twice.
     */
    fun subscribe(channel: String, listener: ChannelListener) {
        var listeners = channelListenerLists[channel]
        if (listeners == null) {
            listeners = subscribeToChannel(channel)
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun unsubscribeAll() {
        // Loops over a copy of the channel names because each unsubscribeFromChannel removes its
        // entry from the map.
        for (channel in channelListenerLists.keys.toTypedArray()) {
            unsubscribeFromChannel(channel)
        }
    }

    /**
     * An unknown channel is ignored. Removing the last listener also unsubscribes the channel
     * remotely.
     */
    fun unsubscribe(channel: String, listener: ChannelListener) {
        val listeners = channelListenerLists[channel]
        if (listeners != null) {
            listeners.remove(listener)
            if (listeners.isEmpty()) {
                unsubscribeFromChannel(channel)
            }
        }
    }

    private fun subscribeToChannel(channel: String): CopyOnWriteArrayList<ChannelListener> {
        val listeners = CopyOnWriteArrayList<ChannelListener>()
        // putIfAbsent keeps one list per channel when two threads subscribe at once. Only the
        // thread whose list was inserted subscribes remotely, so the server gets one subscribe per
        // channel.
        val existing = channelListenerLists.putIfAbsent(channel, listeners)
        if (existing != null) {
            return existing
        }

        subscribeToChannelRemote(channel)

        return listeners
    }

    private fun unsubscribeFromChannel(channel: String) {
        channelListenerLists.remove(channel)
        // Unsubscribe is emitted whatever the socket status is, unlike subscribe, which waits for
        // CONNECTED.
        unsubscribeFromChannelRemote(channel)
    }

    private fun subscribeToAllChannelsRemote() {
        for (channel in channelListenerLists.keys) {
            setEmitterChannelListener(channel)
        }
        // All channel names go out in a single subscribe message, joined by spaces; for example,
        // channels "a" and "b" are sent as "a b".
        emitSubscribe(channelListenerLists.keys.joinToString(" "))
    }

    private fun subscribeToChannelRemote(channel: String) {
        // While disconnected nothing is sent; the CONNECTED listener registered in init subscribes
        // the channel later.
        if (emitterSocket.status === EmitterSocket.Status.CONNECTED) {
            setEmitterChannelListener(channel)
            emitSubscribe(channel)
        }
    }

    private fun unsubscribeFromChannelRemote(channel: String) {
        emitterSocket.unsetChannelListener(channel)
        emitUnsubscribe(channel)
    }

    /**
     * The socket listener reads the map when a message arrives, so listeners added after
     * subscription still receive messages.
     */
    private fun setEmitterChannelListener(channel: String) {
        emitterSocket.setChannelListener(channel, object : EmitterSocket.ChannelListener {
            override fun onMessage(data: JSONObject) {
                Log.d(TAG, "Received message. Channel: $channel Data: $data")
                notifyChannelListeners(channel, data)
            }
        })
    }

    private fun notifyChannelListeners(channel: String, data: JSONObject) {
        val listeners = channelListenerLists[channel]
        if (listeners != null) {
            for (listener in listeners) {
                listener.onNotification(data)
            }
        }
    }

    private fun emitSubscribe(channel: String) {
        // Without a valid token the subscribe is skipped with only a warning. The channel stays in
        // the map and is sent again on the next CONNECTED.
        val validAccessToken = sharedStorageUtils.validAccessToken
        if (validAccessToken != null) {
            val data = JSONObject()
                .put("accessToken", validAccessToken)
                .put("channel", channel)
            emitterSocket.emit("subscribe", data)
        } else {
            Log.w(TAG, "No valid access token; cannot subscribe to channel: $channel")
        }
    }

    private fun emitUnsubscribe(channel: String) {
        val data = JSONObject()
            .put("channel", channel)
        emitterSocket.emit("unsubscribe", data)
    }

    /**
     * Returns the live list held in the map, or null when the channel has no subscription.
     */
    fun getChannelListeners(channel: String): CopyOnWriteArrayList<ChannelListener>? {
        return channelListenerLists[channel]
    }

    interface ChannelListener {
        fun onNotification(data: JSONObject)
    }

    companion object {
        private val TAG = NotificationBus::class.java.simpleName
    }
}
