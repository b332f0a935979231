package com.vallelix.stub.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

/**
 * Stands in for the app's realtime emitter (a socket.io server): a client emits
 * {@code subscribe {accessToken, channel}} ("channel" may name several channels, space-separated) and
 * {@code unsubscribe {channel}}; each change is sent as an event named after its channel with a JSON object.
 */
final class Emitter {
    final SocketIOServer io;
    final int port;
    /** The payload a client gets right after subscribing to a channel (null: none). */
    volatile java.util.function.Function<String, Map<String, ?>> current = ch -> null;

    Emitter(String host, int port, Auth auth) throws IOException {
        this.port = port == 0 ? freePort() : port;
        Configuration c = new Configuration();
        c.setHostname(host);
        c.setPort(this.port);
        c.setTransports(Transport.WEBSOCKET, Transport.POLLING);
        c.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(c);
        io.addEventListener("subscribe", Map.class, (client, data, ack) -> {
            // Channels are only opened to a valid access token, as the real emitter does.
            if (auth.user(str(data.get("accessToken"))) == null) {
                client.sendEvent("error", Map.of("message", "invalid access token"));
                return;
            }
            for (String ch : str(data.get("channel")).trim().split("\\s+")) {
                if (ch.isEmpty()) continue;
                client.joinRoom(ch);
                Map<String, ?> now = current.apply(ch);
                if (now != null) client.sendEvent(ch, now);
            }
            if (ack.isAckRequested()) ack.sendAckData("subscribed");
        });
        io.addEventListener("unsubscribe", Map.class, (client, data, ack) -> {
            for (String ch : str(data.get("channel")).trim().split("\\s+")) if (!ch.isEmpty()) client.leaveRoom(ch);
        });
        io.start();
    }

    void send(String channel, Map<String, ?> payload) {
        io.getRoomOperations(channel).sendEvent(channel, payload);
    }

    void stop() {
        io.stop();
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
