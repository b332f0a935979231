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
    /** Channels are subscribed asynchronously: bob posts, once a second, until one of his updates arrives. */
    private fun postUntilReceived(what: String, text: String, got: List<org.json.JSONObject>) {
        val posted = mutableListOf<String>()
        var lastPost = 0L
        AppFlow.idleUntil(what) {
            if (System.currentTimeMillis() - lastPost > 1000) {
                posted += TimelineBackend.postUpdate(text, user = "bob")
                lastPost = System.currentTimeMillis()
            }
            got.any { it.optString("message") in posted }
        }
    }

    /** When the server drops the socket, it reconnects after its back-off and subscribes every known channel again. */
    @Test
    fun droppedSocketReconnectsAndResubscribes() {
        AppFlow.signIn()
        val socket = AppFlow.show<MainActivity>().emitterSocket
        AppFlow.idleUntil("connected") { socket.status == CONNECTED }
        val got = PlatformFlow.listen("timeline:n-acme")
        postUntilReceived("the update over the first connection", "Before the drop", got)

        PlatformFlow.dropEmitterClients()
        AppFlow.idleUntil("dropped") { socket.status == DISCONNECTED }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        AppFlow.idleUntil("connected again") { socket.status == CONNECTED }

        postUntilReceived("an update over the new connection", "After the drop", got)
    }
}
