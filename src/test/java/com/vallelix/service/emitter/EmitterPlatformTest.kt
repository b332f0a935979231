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
    /** When the server drops the socket, it reconnects after its back-off and subscribes every known channel again. */
    @Test
    fun droppedSocketReconnectsAndResubscribes() {
        AppFlow.signIn()
        val socket = AppFlow.show<MainActivity>().emitterSocket
        AppFlow.idleUntil("connected") { socket.status == CONNECTED }
        val got = PlatformFlow.listen("timeline:n-acme")
        val before = TimelineBackend.postUpdate("Before the drop", user = "bob")
        AppFlow.idleUntil("the update over the first connection") { got.any { it.optString("message") == before } }

        PlatformFlow.dropEmitterClients()
        AppFlow.idleUntil("dropped") { socket.status == DISCONNECTED }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        AppFlow.idleUntil("connected again") { socket.status == CONNECTED }

        // The channels are subscribed again asynchronously after the reconnect: post until one update arrives.
        val posted = mutableListOf<String>()
        var lastPost = 0L
        AppFlow.idleUntil("an update over the new connection") {
            if (System.currentTimeMillis() - lastPost > 1000) {
                posted += TimelineBackend.postUpdate("After the drop", user = "bob")
                lastPost = System.currentTimeMillis()
            }
            got.any { it.optString("message") in posted }
        }
    }
}
