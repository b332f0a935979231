package com.vallelix.testing

import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import nl.vallelix.socrates.R
import java.net.HttpURLConnection
import java.net.URL

/** t-content's steps: ann picks Acme on the real network list (storing the networks and their toggles); other users act over REST. */
object ContentFlow {
    private val gson = Gson()
    private val tokens = mutableMapOf<String, String>()

    fun openMain(): MainActivity {
        val select = AppFlow.show<SelectNetworkActivity>(AppFlow.nextStarted(AppFlow.submitSignIn("ann", "vallelix")))
        val list = select.findViewById<RecyclerView>(R.id.networksRecyclerView)
        AppFlow.idleUntil("ann's networks") { (list.adapter?.itemCount ?: 0) == 2 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return AppFlow.show(AppFlow.nextStarted(select))
    }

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
        val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        return code to text
    }

    private fun token(user: String) = tokens.getOrPut(user) {
        val (_, text) = send("POST", "/auth/token", "username=$user&password=vallelix", "application/x-www-form-urlencoded", null)
        gson.fromJson(text, JsonObject::class.java)["access_token"].asString
    }

    /** Calls /api/[path] as [user]; fails on an error reply. */
    fun api(method: String, path: String, json: Any? = null, user: String = "ann"): JsonElement? {
        val (code, text) = send(method, "/api/$path", json?.let(gson::toJson), "application/json", token(user))
        if (code >= 400) throw AssertionError("$method $path: $code $text")
        return if (text.isBlank()) null else gson.fromJson(text, JsonElement::class.java)
    }

    fun message(eid: String, user: String = "ann"): JsonObject = api("GET", "networks/n-acme/messages/$eid", user = user)!!.asJsonObject

    /** Posts [type] to the Acme network as [user] with [fields]; returns its eid. */
    fun post(type: String, fields: Map<String, Any?>, user: String = "ann"): String =
        api("POST", "networks/n-acme/messages", fields + mapOf("type" to type, "recipient" to mapOf("EID" to "n-acme", "type" to "network")), user)!!
            .asJsonObject["EID"].asString
}

/** The text view showing [text] (whole, else as a part), once the screen shows it. */
fun ContentFlow.find(activity: android.app.Activity, text: String): android.widget.TextView {
    var found: android.widget.TextView? = null
    var n = 0
    AppFlow.idleUntil("\"$text\" on ${activity.javaClass.simpleName}: ${AppFlow.texts(activity)}") {
        if (n++ % 20 == 19) activity.window.decorView.let { it.measure(0, 0); it.layout(0, 0, 1080, 1920) }
        val shown = views(activity.window.decorView).filterIsInstance<android.widget.TextView>().toList()
        found = shown.firstOrNull { it.text.toString() == text } ?: shown.firstOrNull { it.text.contains(text) }
        found != null
    }
    return found!!
}

/** Taps the nearest clickable view around the shown text [text], once the screen shows it. */
fun ContentFlow.tap(activity: android.app.Activity, text: String) {
    var view: android.view.View? = find(activity, text)
    while (view != null && !view.isClickable) view = view.parent as? android.view.View
    checkNotNull(view) { "nothing to tap around \"$text\"" }.performClick()
}

private fun views(view: android.view.View): Sequence<android.view.View> =
    if (view.visibility != android.view.View.VISIBLE) emptySequence() else if (view is android.view.ViewGroup) sequenceOf(view) + (0 until view.childCount).asSequence().flatMap { views(view.getChildAt(it)) } else sequenceOf(view)

/** Types [query] into the screen's search field and submits it. */
fun ContentFlow.search(activity: android.app.Activity, query: String) {
    var item: android.view.MenuItem? = null
    AppFlow.idleUntil("a search item on ${activity.javaClass.simpleName}") {
        item = views(activity.window.decorView).filterIsInstance<androidx.appcompat.widget.Toolbar>()
            .flatMap { bar -> (0 until bar.menu.size()).asSequence().map { bar.menu.getItem(it) } }
            .firstOrNull { it.actionView is androidx.appcompat.widget.SearchView }
        item != null
    }
    item!!.expandActionView()
    (item!!.actionView as androidx.appcompat.widget.SearchView).setQuery(query, true)
    // The screens debounce typing on the main looper's clock: let it pass.
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
}

/** The bodies of the messages the backend holds for chat [eid] (it offers no REST call for them). */
fun ContentFlow.chatBodies(eid: String): List<String> {
    fun field(owner: Any, name: String): Any = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
    val store = field(TestApp.backend, "store")
    @Suppress("UNCHECKED_CAST")
    val chat = synchronized(store) { (field(store, "chats") as Map<String, com.google.gson.JsonObject>)[eid]!!.deepCopy() }
    return chat.getAsJsonArray("\$messages").map { it.asJsonObject["body"].asString }
}
