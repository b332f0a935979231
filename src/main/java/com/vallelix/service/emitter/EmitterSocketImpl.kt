/*
 * Wraps a socket.io client in a connection with status tracking, per-channel listeners and its own
 * reconnect policy. connect builds a websocket-only socket with the library's reconnection
 * switched off. Socket events are posted to the main looper, where they set status. Each status
 * change runs onNewStatus and then notifies the listeners registered for that status. When the
 * current socket errors or drops, scheduleReconnect waits a backoff delay derived from TIMEOUTS
 * and recentlyDisconnected, then sets RECONNECTING and connects with a fresh socket. Identity
 * checks stop sockets replaced by a later connect from marking CONNECTED or scheduling reconnects.
 */
package com.vallelix.service.emitter

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.vallelix.service.emitter.EmitterSocket.Status.CONNECTED
import com.vallelix.service.emitter.EmitterSocket.Status.DISCONNECTED
import com.vallelix.util.Logger
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.net.URISyntaxException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.threeten.bp.ZonedDateTime

class EmitterSocketImpl(
    private val uri: String
) : EmitterSocket {

    companion object {

        private val TAG = EmitterSocketImpl::class.java.simpleName

        /**
         * Seconds of uninterrupted CONNECTED status before recentlyDisconnected is cleared.
         */
        private const val RECENT_DISCONNECT_TIMEOUT = 120
        /**
         * Backoff seconds, indexed by timeoutStep. Each value is scaled by a random factor from
         * 0.5 to 1.5, and the index stops at the last entry.
         */
        private val TIMEOUTS = intArrayOf(1, 1, 2, 3, 5, 8, 13, 20, 30)
    }

    override val connectionId: String?
        get() = _connectionId

    internal var _connectionId: String? = null
    /**
     * Makes connect a no-op while set. The error and disconnect handlers reset it so the connect
     * inside reconnect goes through.
     */
    internal var shouldConnect = false
    /**
     * Set once a socket exists and cleared by disconnect. It is checked both when a reconnect is
     * scheduled and when it fires, so a disconnect during the wait cancels the retry.
     */
    internal var shouldReconnect = false

    /**
     * The setter runs onNewStatus while the field still holds the old value, then notifies with
     * the new one. Setting the same status again repeats both steps.
     */
    override var status = EmitterSocket.Status.CONNECTING
        set(newStatus) {
            Log.d(TAG, "Switching to status: $newStatus")
            onNewStatus(newStatus)
            field = newStatus
            notifyStatusListeners()
        }

    /**
     * Keyed by status: a listener hears only transitions into the status it registered for.
     */
    private val statusListeners: MutableMap<EmitterSocket.Status, CopyOnWriteArrayList<EmitterSocket.StatusListener>> = ConcurrentHashMap()
    private var channelListeners: MutableMap<String, Emitter.Listener> = ConcurrentHashMap()
    private var socket: Socket? = null
    private var timeoutStep = 0
    /**
     * Set on every DISCONNECTED and cleared only after RECENT_DISCONNECT_TIMEOUT seconds of
     * CONNECTED. While it is false, a reconnect happens with no delay.
     */
    private var recentlyDisconnected = false

    @Synchronized
    override fun addStatusListener(status: EmitterSocket.Status, listener: EmitterSocket.StatusListener) {
        // Lists are copy-on-write, so notifyStatusListeners can iterate while listeners are added
        // or removed.
        val listeners = statusListeners[status] ?: CopyOnWriteArrayList<EmitterSocket.StatusListener>().also {
            statusListeners[status] = it
        }
        listeners.add(listener)
    }

    @Synchronized
    override fun removeStatusListener(status: EmitterSocket.Status, listener: EmitterSocket.StatusListener) {
        statusListeners[status]?.remove(listener)
    }

    override fun connect() {
        if (!shouldConnect) {
            shouldConnect = true
            connectInternal()
        }
    }

    private fun connectInternal() {
        Log.d(TAG, "Connecting to $uri")
        socket = createSocket()?.apply {
            connect()
        }
        // When the URI is invalid, createSocket has already set DISCONNECTED and returns null, so
        // nothing retries.
        shouldReconnect = socket != null
    }

    override fun disconnect() {
        shouldConnect = false
        disconnectInternal()
    }

    private fun disconnectInternal() {
        if (socket != null) {
            // Cleared before the disconnect so the resulting EVENT_DISCONNECT handler does not
            // schedule a reconnect.
            shouldReconnect = false
            socket?.disconnect()
        }
    }

    override fun emit(event: String, data: JSONObject) {
        socket?.emit(event, data)
    }

    override fun setChannelListener(channel: String, listener: EmitterSocket.ChannelListener) {
        if (channelListeners.containsKey(channel)) {
            Log.w(TAG, "Already got a registered listener for channel: $channel")
        }
        val emitterListener = createEmitterListener(channel, listener)
        // Removes every handler for the channel on the current socket, so the new listener
        // replaces the old one instead of adding to it. With no socket yet, the listener is only
        // recorded, and connectInternal does not attach recorded listeners.
        socket?.off(channel)
        socket?.on(channel, emitterListener)
        channelListeners[channel] = emitterListener
    }

    override fun unsetChannelListener(channel: String) {
        val listener = channelListeners.get(channel)
        if (listener != null) {
            socket?.off(channel, listener)
            channelListeners.remove(channel)
        } else {
            Log.w(TAG, "No listener to unset for channel: $channel")
        }
    }

    private fun createSocket(): Socket? {
        val options = IO.Options().apply {
            // multiplex off gives each socket its own connection, and reconnection off leaves
            // retrying to scheduleReconnect.
            multiplex = false
            reconnection = false
            transports = arrayOf("websocket")
            // The query carries the local UTC offset in minutes; for example, UTC+02:00 sends
            // "timezoneOffset=120".
            query = "timezoneOffset=" + getOffsetMinutesUTC()
        }

        val socket = try {
            IO.socket(uri, options)
        } catch (e: URISyntaxException) {
            Logger.reportWarning(TAG, "Invalid URL", e)
            status = DISCONNECTED
            return null
        }

        socket.on(Socket.EVENT_CONNECT, object : Emitter.Listener {
            override fun call(vararg args: Any) {
                _connectionId = UUID.randomUUID().toString()
                // socket.io calls back on its own event thread; posting keeps every status change
                // on the main looper.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        // A socket replaced by a later connect() no longer speaks for this emitter.
                        if (socket !== this@EmitterSocketImpl.socket) return
                        Log.i(TAG, "Emitter connected.")
                        status = CONNECTED
                    }
                })
            }
        })

        socket.on(Socket.EVENT_CONNECT_ERROR, object : Emitter.Listener {
            override fun call(vararg args: Any) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        Logger.reportWarning(TAG, "Failed to connect to emitter.")
                        // The previous status is captured before it is overwritten, because
                        // getTimeoutSeconds needs it.
                        val lastStatus = status
                        status = DISCONNECTED

                        // Only the current socket reconnects; one replaced by a later connect() is done.
                        if (shouldReconnect && socket === this@EmitterSocketImpl.socket) {
                            shouldConnect = false
                            scheduleReconnect(ReconnectReason.CONNECT_ERROR, lastStatus)
                        }
                    }
                })
            }
        })

        socket.on(Socket.EVENT_DISCONNECT, object : Emitter.Listener {
            override fun call(vararg args: Any) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        _connectionId = null
                        Log.w(TAG, "Emitter disconnected.")
                        val lastStatus = status
                        // Setting DISCONNECTED forces recentlyDisconnected to true, so its earlier
                        // value is saved first. For example, after a connection held longer than
                        // 120 s, the saved false gives a 0-second reconnect.
                        val wasRecentlyDisconnected = recentlyDisconnected
                        status = DISCONNECTED

                        if (shouldReconnect && socket === this@EmitterSocketImpl.socket) {
                            shouldConnect = false
                            // The delay depends on the state from before this drop.
                            recentlyDisconnected = wasRecentlyDisconnected
                            scheduleReconnect(ReconnectReason.DISCONNECT, lastStatus)
                            recentlyDisconnected = true
                        }
                    }
                })
            }
        })

        return socket
    }

    private fun createEmitterListener(channel: String, listener: EmitterSocket.ChannelListener) =
        object : Emitter.Listener {
            override fun call(vararg args: Any) {
                // Only a JSONObject in the first argument is delivered; an empty emit, or a first
                // argument such as a string, is logged and dropped.
                if (args.isEmpty()) {
                    Logger.reportWarning(TAG, "Empty message received from Emitter channel  $channel")
                } else if (args[0] is JSONObject) {
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            listener.onMessage(args[0] as JSONObject)
                        }
                    })
                } else {
                    Logger.reportWarning(TAG, "Unexpected message received from Emitter channel  $channel : ${args[0]}")
                }
            }
        }

    private fun onNewStatus(newStatus: EmitterSocket.Status) {
        when (newStatus) {
            CONNECTED -> {
                // A successful connect restarts the backoff at the first TIMEOUTS entry.
                timeoutStep = 0
                if (recentlyDisconnected) {
                    Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                        override fun run() {
                            if (status == CONNECTED) {
                                // Only reset after being connected for a while.
                                recentlyDisconnected = false
                            }
                        }
                    }, RECENT_DISCONNECT_TIMEOUT * 1000L)
                }
            }
            DISCONNECTED -> {
                // Only the map is replaced; the new socket created on reconnect starts with no
                // channel handlers, so callers must set their channel listeners again.
                channelListeners = ConcurrentHashMap()
                recentlyDisconnected = true
            }
            else -> { }
        }
    }

    @Synchronized
    private fun notifyStatusListeners() {
        val listeners = statusListeners[status]
        if (listeners != null) {
            for (listener in listeners) {
                listener.onStatusChange()
            }
        }
    }

    /**
     * Listeners hear RECONNECTING before the new socket is created.
     */
    private fun reconnect() {
        status = EmitterSocket.Status.RECONNECTING
        connect()
    }

    internal fun scheduleReconnect(reason: ReconnectReason, lastStatus: EmitterSocket.Status) {
        val timeoutSeconds = getTimeoutSeconds(reason, lastStatus)
        Log.d(TAG, "Scheduling reconnect in $timeoutSeconds second(s)")
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                if (shouldReconnect) {
                    reconnect()
                }
            }
        }, timeoutSeconds * 1000L)
    }

    private fun getTimeoutSeconds(reason: ReconnectReason, lastStatus: EmitterSocket.Status) =
        if (recentlyDisconnected) {
            // A drop from a connection that had not stayed up past the recent window waits 60 ×
            // 0.5–1.5, which is 30 to 89 seconds.
            if (reason == ReconnectReason.DISCONNECT && lastStatus == CONNECTED) {
                (1 * 60 * (Math.random() + 0.5)).toInt()
            } else {
                // For example, at step 3 with a random 0.9, the delay is 3 × 1.4 = 4.2, truncated
                // to 4, and the step moves to 4. At the last step it stays at 30, giving 15 to 44
                // seconds.
                val timeout = (TIMEOUTS[timeoutStep] * (Math.random() + 0.5)).toInt()
                if (timeoutStep < TIMEOUTS.size - 1) {
                    timeoutStep++
                }

                timeout
            }
        } else {
            0
        }

    private fun getOffsetMinutesUTC(): Int {
        val now = ZonedDateTime.now()
        val offset = now.getOffset()
        // Integer division truncates any offset that is not a whole number of minutes.
        return offset.getTotalSeconds() / 60
    }

    /**
     * CONNECT_ERROR always uses the TIMEOUTS backoff once recently disconnected; only DISCONNECT
     * from CONNECTED uses the one-minute range.
     */
    internal enum class ReconnectReason {
        CONNECT_ERROR,
        DISCONNECT
    }
}
