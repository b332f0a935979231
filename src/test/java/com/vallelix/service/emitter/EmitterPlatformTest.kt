/*
 * Checks that the app's emitter socket recovers after the server drops it. The app is signed in
 * and opened on its main screen. An update posted by bob must reach a bus listener on the Acme
 * timeline channel. Then every server-side client is disconnected, and the main looper clock is
 * moved past the reconnect back-off. A second update must arrive over the new connection.
 */
package com.vallelix.service.emitter

import android.os.Looper
import com.vallelix.service.emitter.EmitterSocket.Status.CONNECTED
import com.vallelix.service.emitter.EmitterSocket.Status.DISCONNECTED
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.PlatformFlow
import com.vallelix.testing.TimelineBackend
import com.vallelix.ui.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AppTestRunner::class)
class EmitterPlatformTest {
    /** Once the app's socket has subscribed the channel, an update bob posts arrives. */
    private fun postAndReceive(what: String, text: String, got: List<org.json.JSONObject>) {
        // Posting before the server has the socket in the channel's room would send the event to
        // nobody, and the wait would time out.
        AppFlow.awaitSubscribed("timeline:n-acme")
        val posted = TimelineBackend.postUpdate(text, user = "bob")
        // The listener's payload carries the new message's EID under "message", so only this post
        // can satisfy the wait.
        AppFlow.idleUntil(what) { got.any { it.optString("message") == posted } }
    }

    /** When the server drops the socket, it reconnects after its back-off and subscribes every known channel again. */
    @Test
    fun droppedSocketReconnectsAndResubscribes() {
        val socket = AppFlow.openMain().emitterSocket
        AppFlow.idleUntil("connected") { socket.status == CONNECTED }
        val got = PlatformFlow.listen("timeline:n-acme")
        postAndReceive("the update over the first connection", "Before the drop", got)

        PlatformFlow.dropEmitterClients()
        AppFlow.idleUntil("dropped") { socket.status == DISCONNECTED }
        // This advances Robolectric's main-looper clock, not real time, so work delayed on that
        // looper fires without a 91-second wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        AppFlow.idleUntil("connected again") { socket.status == CONNECTED }

        // The same list is reused; matching on the new post's EID keeps the first update in it
        // from counting.
        postAndReceive("an update over the new connection", "After the drop", got)
    }
}
