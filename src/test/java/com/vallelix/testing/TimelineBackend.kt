package com.vallelix.testing

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL

/** What another client (or the same user on another device) does on the backend: plain REST calls as a signed-in user. */
object TimelineBackend {
    private val gson = Gson()

    private val tokens = mutableMapOf<String, String>()

    private fun send(method: String, path: String, body: String?, contentType: String, token: String?): Pair<Int, String> {
        val c = URL("http://localhost:${TestApp.backend.restPort()}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", contentType)
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        val text = (if (code < HttpURLConnection.HTTP_BAD_REQUEST) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        return code to text
    }

    private fun token(user: String) = tokens.getOrPut(user) {
        val (_, text) = send("POST", "/auth/token", "username=$user&password=vallelix", "application/x-www-form-urlencoded", null)
        gson.fromJson(text, JsonObject::class.java)["access_token"].asString
    }

    /** Calls /api/[path] as [user]; fails on an error reply. */
    fun api(method: String, path: String, json: Any? = null, user: String = "ann"): JsonElement? {
        val (code, text) = send(method, "/api/$path", json?.let(gson::toJson), "application/json", token(user))
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) throw AssertionError("$method $path: $code $text")
        return if (text.isBlank()) null else gson.fromJson(text, JsonElement::class.java)
    }

    fun message(eid: String, network: String = "n-acme", user: String = "ann"): JsonObject =
        api("GET", "networks/$network/messages/$eid", user = user)!!.asJsonObject

    /** Posts an update to the network's timeline as [user]; returns its eid. */
    fun postUpdate(text: String, user: String = "ann", network: String = "n-acme"): String =
        api("POST", "networks/$network/messages", mapOf("type" to "update", "text" to text,
            "recipient" to mapOf("EID" to network, "type" to "network")), user)!!.asJsonObject["EID"].asString

    /** Posts a poll to the network as [user]; returns its eid. */
    fun postPoll(title: String, answers: List<String>, user: String = "ann", network: String = "n-acme"): String =
        api("POST", "networks/$network/polls", mapOf("title" to title, "answers" to answers.map { mapOf("title" to it) },
            "recipient" to mapOf("EID" to network, "type" to "network")), user)!!.asJsonObject["EID"].asString

    /** Posts [type] to the Acme network as [user] with [fields]; returns its eid. */
    fun post(type: String, fields: Map<String, Any?>, user: String = "ann"): String =
        api("POST", "networks/n-acme/messages", fields + mapOf("type" to type, "recipient" to mapOf("EID" to "n-acme", "type" to "network")), user)!!
            .asJsonObject["EID"].asString
}
