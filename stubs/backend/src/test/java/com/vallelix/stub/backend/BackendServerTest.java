package com.vallelix.stub.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The backend stand-in on free ports, driven over HTTP and with the app's socket.io client. */
public class BackendServerTest {
    private static BackendServer server;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        server = BackendServer.start(0, 0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static HttpResponse<String> call(String method, String path, String token, String contentType, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + server.restPort() + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) b.header("Authorization", "Bearer " + token);
        if (contentType != null) b.header("Content-Type", contentType);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> r) {
        assertTrue(r.statusCode() + " " + r.body(), r.statusCode() < 300);
        return new JsonParser().parse(r.body()).getAsJsonObject();
    }

    private static JsonObject signIn(String form) throws Exception {
        return json(call("POST", "/auth/token", null, "application/x-www-form-urlencoded", form));
    }

    private static String token() throws Exception {
        return signIn("username=ann&password=vallelix&grant_type=password").get("access_token").getAsString();
    }

    private static String post(String token, String type, String text, String recipient) throws Exception {
        String body = "{\"type\":\"" + type + "\",\"text\":\"" + text + "\",\"pushNotification\":true,\"embed\":[],\"mentions\":[],"
            + "\"recipients\":[],\"attachments\":[],\"images\":[],\"videos\":[],\"files\":[]," + recipient + "}";
        return json(call("POST", "/api/networks/n-acme/messages", token, "application/json", body)).get("EID").getAsString();
    }

    @Test
    public void signInRefreshAndRevoke() throws Exception {
        assertEquals(401, call("GET", "/api/networks", null, null, null).statusCode());
        assertEquals(401, call("POST", "/auth/token", null, "application/x-www-form-urlencoded", "username=ann&password=nope").statusCode());
        JsonObject t = signIn("username=ann&password=vallelix&grant_type=password");
        String access = t.get("access_token").getAsString();
        assertEquals(200, call("GET", "/api/networks", access, null, null).statusCode());
        JsonObject r = signIn("grant_type=refresh_token&refresh_token=" + t.get("refresh_token").getAsString());
        String fresh = r.get("access_token").getAsString();
        assertEquals(200, call("GET", "/api/networks", fresh, null, null).statusCode());
        call("POST", "/auth/revoke", null, "application/x-www-form-urlencoded", "token=" + fresh);
        assertEquals(401, call("GET", "/api/networks", fresh, null, null).statusCode());
        assertEquals(401, call("GET", "/api/networks", access, null, null).statusCode());
    }

    @Test
    public void postedUpdateAppearsInTimelineAndCommentsAndLikesCount() throws Exception {
        String t = token();
        String eid = post(t, "update", "Hello from the test", "\"recipient\":{\"EID\":\"n-acme\",\"type\":\"network\"}");
        JsonObject first = json(call("GET", "/api/networks/n-acme/timeline", t, null, null))
            .getAsJsonObject("_embedded").getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals(eid, first.get("EID").getAsString());
        assertEquals("Hello from the test", first.get("body").getAsString());
        post(t, "comment", "A comment", "\"targetAudience\":{\"EID\":\"" + eid + "\",\"type\":\"message\"}");
        call("POST", "/api/networks/n-acme/messages/" + eid + "/like", t, null, null);
        JsonObject m = json(call("GET", "/api/networks/n-acme/messages/" + eid, t, null, null));
        assertEquals(1, m.get("numComments").getAsInt());
        assertEquals(1, m.get("numLikes").getAsInt());
        assertTrue(m.getAsJsonObject("endUserMetadata").get("hasLiked").getAsBoolean());
        JsonObject comments = json(call("GET", "/api/networks/n-acme/messages/?parent=" + eid + "&offset=0&limit=10", t, null, null));
        assertEquals("A comment", comments.getAsJsonObject("_embedded").getAsJsonArray("messages").get(0).getAsJsonObject().get("body").getAsString());
    }

    @Test
    public void socketIoSubscriberReceivesTimelineAndTaskEvents() throws Exception {
        String t = token();
        BlockingQueue<JSONObject> timeline = new ArrayBlockingQueue<>(10), tasks = new ArrayBlockingQueue<>(10);
        IO.Options o = new IO.Options();
        o.transports = new String[] {"websocket"};
        o.reconnection = false;
        o.forceNew = true;
        o.query = "timezoneOffset=60";
        Socket socket = IO.socket("http://localhost:" + server.emitterPort(), o);
        socket.on("timeline:n-acme", a -> timeline.add((JSONObject) a[0]));
        socket.on("tasks:acc-ann", a -> tasks.add((JSONObject) a[0]));
        CountDownLatch subscribed = new CountDownLatch(1);
        socket.on(Socket.EVENT_CONNECT, a -> socket.emit("subscribe",
            new JSONObject(java.util.Map.of("accessToken", t, "channel", "timeline:n-acme tasks:acc-ann")), (Ack) x -> subscribed.countDown()));
        socket.connect();
        try {
            assertTrue(subscribed.await(10, TimeUnit.SECONDS));
            String eid = post(t, "update", "Live", "\"recipient\":{\"EID\":\"n-acme\",\"type\":\"network\"}");
            JSONObject e = timeline.poll(5, TimeUnit.SECONDS);
            assertEquals("create", e.getString("event"));
            assertEquals(eid, e.getString("message"));
            call("POST", "/api/networks/n-acme/tasks/m-task-report/completed", t, null, null);
            JSONObject task = tasks.poll(5, TimeUnit.SECONDS);
            assertEquals("completed", task.getString("event"));
            assertEquals("m-task-report", task.getString("message"));
            assertEquals("u-ann", task.getJSONObject("completedBy").getString("EID"));
            call("DELETE", "/api/networks/n-acme/messages/" + eid, t, null, null);
            assertEquals("delete", timeline.poll(5, TimeUnit.SECONDS).getString("event"));
        } finally {
            socket.close();
        }
    }
}
