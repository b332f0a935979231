package com.vallelix.stub.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's backend, which can't be had here: the REST API under {@code /api/}, the sign-in
 * server under {@code /auth/} (both on the REST port) and the socket.io emitter on its own port, with all
 * data in memory, seeded from {@code seed.json}. Start: {@code mvn -q -pl stubs/backend exec:java}
 * (system properties {@code backend.port}, {@code emitter.port}, {@code backend.host}; 0 = a free port).
 */
public final class BackendServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final Emitter emitter;
    final Store store;

    private BackendServer(String host, int restPort, int emitterPort) throws IOException {
        Auth auth = new Auth();
        emitter = new Emitter(host, emitterPort, auth);
        store = new Store(Seed.load(), emitter::send);
        emitter.current = store::current;
        Http.Router api = new Http.Router(), signIn = new Http.Router();
        new Api(store).routes(api);
        authRoutes(signIn, auth);
        http = HttpServer.create(new InetSocketAddress(host, restPort), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getRawPath();
            Object result;
            try {
                if (path.startsWith("/api/")) {
                    Http.Req r = new Http.Req(ex, path.substring(5));
                    String bearer = r.authorization.startsWith("Bearer ") ? r.authorization.substring(7).trim() : r.q("access_token");
                    r.user = auth.user(bearer);
                    if (r.user == null) throw new Http.Fail(401, "UNAUTHORIZED", "missing, expired or revoked access token");
                    synchronized (store) {
                        result = api.dispatch(r);
                    }
                } else if (path.startsWith("/auth/")) {
                    Http.Req r = new Http.Req(ex, path.substring(6));
                    synchronized (store) {
                        result = signIn.dispatch(r);
                    }
                } else if (path.startsWith("/files/")) {
                    synchronized (store) {
                        result = store.download(path.substring(7));
                    }
                } else {
                    throw Http.notFound(path);
                }
            } catch (Http.Fail f) {
                result = f;
            } catch (Exception e) {
                result = new Http.Fail(e instanceof NumberFormatException || e instanceof com.google.gson.JsonParseException
                    ? 400 : 500, "GENERIC_ERROR", String.valueOf(e));
            }
            Http.reply(ex, result);
        });
        http.setExecutor(pool);
        http.start();
        store.baseUrl = "http://" + host + ":" + restPort();
    }

    private void authRoutes(Http.Router r, Auth auth) {
        r.on("POST", "token", q -> {
            String[] pair;
            if ("refresh_token".equals(q.form.get("grant_type"))) {
                pair = auth.refresh(q.form.get("refresh_token"));
                if (pair == null) throw new Http.Fail(401, "INVALID_GRANT", "refresh token is invalid or revoked");
            } else {
                String user = store.checkPassword(q.form.get("username"), q.form.get("password"));
                if (user == null) throw new Http.Fail(401, "INVALID_CREDENTIALS", "wrong user name or password");
                pair = auth.issue(user);
            }
            String user = auth.user(pair[0]);
            JsonObject o = new JsonObject();
            o.addProperty("access_token", pair[0]);
            o.addProperty("refresh_token", pair[1]);
            o.addProperty("token_type", "Bearer");
            o.addProperty("expires_in", auth.accessTtlSeconds);
            o.addProperty("account_id", store.accountOf(user));
            o.addProperty("user_eid", user);
            return o;
        });
        r.on("POST", "revoke", q -> {
            auth.revoke(q.form.get("token"));
            return null;
        });
        r.on("POST", "password/forgot", q -> {
            if (!store.knowsEmail(q.form.get("email"))) throw new Http.Fail(404, "UNKNOWN_EMAIL_ADDRESS", "unknown e-mail address");
            return null;
        });
        r.on("POST", "password", q -> {
            String bearer = q.authorization.startsWith("Bearer ") ? q.authorization.substring(7).trim() : null;
            String user = auth.user(bearer);
            if (user == null) throw new Http.Fail(401, "UNAUTHORIZED", "sign in first");
            store.setPassword(user, q.form.get("password"));
            return null;
        });
    }

    /** Starts the backend on the given ports (0 = a free port). */
    public static BackendServer start(int restPort, int emitterPort) throws IOException {
        return new BackendServer(System.getProperty("backend.host", "localhost"), restPort, emitterPort);
    }

    public int restPort() {
        return http.getAddress().getPort();
    }

    public int emitterPort() {
        return emitter.port;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        emitter.stop();
    }

    /** Replaces a network's custom menu (as an admin would) and tells the apps on custom_menu:&lt;network&gt;. */
    public void setMenu(String networkEid, String collectionJson) {
        synchronized (store) {
            store.menus.put(networkEid, new com.google.gson.JsonParser().parse(collectionJson).getAsJsonArray());
            store.emit("custom_menu:" + networkEid, "event", "updated", "network", networkEid);
        }
    }

    /** Sets (or, with null, clears) the platform announcement and sends it on platform_announcement. */
    public void setPlatformAnnouncement(String json) {
        synchronized (store) {
            store.platformAnnouncement = json == null ? null : new com.google.gson.JsonParser().parse(json).getAsJsonObject();
            JsonObject p = json == null ? Store.of("id", null, "type", null) : store.platformAnnouncement;
            emitter.send("platform_announcement", Store.asMap(p));
        }
    }

    public static void main(String[] args) throws IOException {
        int rest = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8480);
        int emit = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("emitter.port", 8481);
        BackendServer s = start(rest, emit);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("backend stand-in: REST http://localhost:" + s.restPort() + "/api/ , sign-in /auth/ , emitter http://localhost:"
            + s.emitterPort() + " (Ctrl-C stops)");
    }
}
