package com.vallelix.service.emitter

import org.json.JSONObject

/** The socket.io connection to the emitter, which pushes channel messages to the app. */
interface EmitterSocket {
    /** Set per connection while connected. */
    val connectionId: String?
    var status: Status

    fun addStatusListener(status: Status, listener: StatusListener)
    fun removeStatusListener(status: Status, listener: StatusListener)
    fun connect()
    fun disconnect()
    fun emit(event: String, data: JSONObject)
    fun setChannelListener(channel: String, listener: ChannelListener)
    fun unsetChannelListener(channel: String)

    enum class Status { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    /** Told when the socket enters the status it was registered for. */
    interface StatusListener {
        fun onStatusChange()
    }

    interface ChannelListener {
        fun onMessage(data: JSONObject)
    }
}
