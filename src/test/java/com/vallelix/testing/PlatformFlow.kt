package com.vallelix.testing

import android.app.Activity
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf

/** The backend state an admin or the server's own clock would change, read and restored through the stand-in. */
object PlatformFlow {
    /** The next started activity of class [target], skipping others started meanwhile. */
    fun awaitStarted(activity: Activity, target: Class<*>, what: String) = AppFlow.idleUntil(what) {
        generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == target.name }
    }

    /** The app graph's database handler (the cached one), as the chat's context module gets it. */
    val db: com.vallelix.storage.IDBHandler
        get() = com.vallelix.controller.reactnative.ReactVallelixContext(com.facebook.react.bridge.ReactApplicationContext(AppFlow.app)).dbHandler

    /** The app's NotificationBus, as the services it hands out hold it. */
    val bus: com.vallelix.service.NotificationBus
        get() = field(AppFlow.app.platformAnnouncementService, "notificationBus") as com.vallelix.service.NotificationBus

    /** Subscribes to [channel] on the app's bus; the returned list collects what arrives. */
    fun listen(channel: String): List<org.json.JSONObject> = java.util.concurrent.CopyOnWriteArrayList<org.json.JSONObject>().also { got ->
        bus.subscribe(channel, object : com.vallelix.service.NotificationBus.ChannelListener {
            override fun onNotification(data: org.json.JSONObject) {
                got += data
            }
        })
    }

    fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private val store: Any get() = field(TestApp.backend, "store")!!

    @Suppress("UNCHECKED_CAST")
    private fun <T> storeMap(name: String) = field(store, name) as MutableMap<String, T>

    fun timezoneOf(user: String): String? = synchronized(store) { storeMap<String>("timezones")[user] }

    /** Runs [change] on a backend record (a network or user) and undoes it afterwards. */
    fun <T> withRecord(table: String, eid: String, change: (JsonObject) -> Unit, block: () -> T): T {
        val record = synchronized(store) { storeMap<JsonObject>(table)[eid]!! }
        val before = synchronized(store) { record.deepCopy().also { change(record) } }
        try {
            return block()
        } finally {
            synchronized(store) {
                record.keySet().toList().forEach { record.remove(it) }
                before.entrySet().forEach { (k, v) -> record.add(k, v) }
            }
        }
    }

    /** Restores the stand-in's platform announcement after [block]. */
    fun <T> keepingAnnouncement(block: () -> T): T {
        val before = synchronized(store) { field(store, "platformAnnouncement") as JsonObject? }
        try {
            return block()
        } finally {
            TestApp.backend.setPlatformAnnouncement(before?.toString())
        }
    }

    /** Whether the sign-in server takes [password] for [user] now. */
    fun passwordWorks(user: String, password: String): Boolean {
        val c = java.net.URL("http://localhost:${TestApp.backend.restPort()}/auth/token").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write("grant_type=password&username=$user&password=$password".toByteArray()) }
        return c.responseCode == java.net.HttpURLConnection.HTTP_OK
    }

    /** The stand-in's socket.io server. */
    val emitterServer: com.corundumstudio.socketio.SocketIOServer
        get() = field(field(TestApp.backend, "emitter")!!, "io") as com.corundumstudio.socketio.SocketIOServer

    /** The emitter server drops every connected client, as on a server restart. */
    fun dropEmitterClients() = emitterServer.allClients.forEach { it.disconnect() }

    /** The bodies of the messages the backend holds for chat [eid] (it offers no REST call for them). */
    fun chatBodies(eid: String): List<String> {
        val chat = synchronized(store) { storeMap<JsonObject>("chats")[eid]!!.deepCopy() }
        return chat.getAsJsonArray("\$messages").map { it.asJsonObject["body"].asString }
    }
}
