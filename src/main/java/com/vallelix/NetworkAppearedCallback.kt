package com.vallelix

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import com.vallelix.service.emitter.EmitterSocket
import javax.inject.Inject

/**
 * Reconnects the emitter as soon as a network with internet appears, instead of waiting for the
 * socket's next scheduled retry.
 */
class NetworkAppearedCallback @Inject constructor(
    private val emitterSocket: EmitterSocket
) : ConnectivityManager.NetworkCallback() {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAvailable(network: Network) {
        // The socket is driven from the main thread; this callback runs on the connectivity thread.
        mainHandler.post {
            val status = emitterSocket.status
            if (status == EmitterSocket.Status.DISCONNECTED || status == EmitterSocket.Status.RECONNECTING) {
                emitterSocket.disconnect()
                emitterSocket.connect()
            }
        }
    }
}
