package com.vallelix.stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plain HTTP plumbing of the backend stand-in: requests, a path router, errors and JSON replies. */
final class Http {
    static final Gson GSON = new Gson();

    /** An error answered as {@code {"code", "message"}} with the given HTTP status. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static Fail notFound(String what) {
        return new Fail(404, "NOT_FOUND", what + " not found");
    }

    static Fail bad(String message) {
        return new Fail(400, "BAD_REQUEST", message);
    }

    /** A reply that is not JSON (a stored file). */
    record Raw(byte[] data, String mime) {}

    /** One uploaded part of a multipart body. */
    record Part(String name, String filename, String mime, byte[] data) {}

    static final class Req {
        final String method, path;
        final Map<String, List<String>> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final List<Part> parts = new ArrayList<>();
        final String contentType, authorization, cookie;
        final byte[] body;
        String[] params = {};
        String user;

        Req(HttpExchange ex, String path) throws IOException {
            method = ex.getRequestMethod();
            this.path = path;
            contentType = header(ex, "Content-Type");
            authorization = header(ex, "Authorization");
            cookie = header(ex, "Cookie");
            body = ex.getRequestBody().readAllBytes();
            parseQuery(ex.getRequestURI().getRawQuery(), query);
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                Map<String, List<String>> f = new HashMap<>();
                parseQuery(new String(body, StandardCharsets.UTF_8), f);
                f.forEach((k, v) -> form.put(k, v.get(0)));
            } else if (contentType.startsWith("multipart/")) {
                parseMultipart();
            }
        }

        String p(int i) {
            return params[i];
        }

        /** A query value, or null when absent or empty. */
        String q(String k) {
            List<String> v = query.get(k);
            return v == null || v.get(0).isEmpty() ? null : v.get(0);
        }

        int qi(String k, int def) {
            String v = q(k);
            return v == null ? def : Integer.parseInt(v);
        }

        JsonObject json() {
            if (body.length == 0) return new JsonObject();
            JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw bad("a JSON object is expected");
            return e.getAsJsonObject();
        }

        JsonElement jsonValue() {
            return body.length == 0 ? null : new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        }

        private void parseMultipart() {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (!m.find()) throw bad("multipart boundary missing");
            byte[] sep = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, sep, 0);
            while (at >= 0) {
                int start = at + sep.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, sep, headEnd);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                parts.add(new Part(attr(head, "name"), attr(head, "filename"),
                    headerValue(head, "content-type"), data));
                at = next;
            }
        }

        private static String attr(String head, String name) {
            Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static String headerValue(String head, String name) {
            for (String line : head.split("\r\n")) {
                int c = line.indexOf(':');
                if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) return line.substring(c + 1).trim();
            }
            return null;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Routes "METHOD path/{param}/..." templates; a trailing slash is optional on both sides. */
    static final class Router {
        private final Map<Pattern, Handler> routes = new LinkedHashMap<>();

        void on(String method, String template, Handler h) {
            String rx = method + " " + template.replaceAll("\\{[^/]+}", "([^/]+)");
            routes.put(Pattern.compile(rx.replaceAll("/$", "")), h);
        }

        Object dispatch(Req r) throws Exception {
            String key = r.method + " " + r.path.replaceAll("/+$", "");
            for (Map.Entry<Pattern, Handler> e : routes.entrySet()) {
                Matcher m = e.getKey().matcher(key);
                if (m.matches()) {
                    r.params = new String[m.groupCount()];
                    for (int i = 0; i < r.params.length; i++) r.params[i] = decode(m.group(i + 1));
                    return e.getValue().handle(r);
                }
            }
            throw new Fail(404, "NOT_FOUND", "no route for " + key);
        }
    }

    static void reply(HttpExchange ex, Object result) throws IOException {
        int status = 200;
        byte[] data;
        String mime = "application/json; charset=utf-8";
        if (result instanceof Fail f) {
            status = f.status;
            JsonObject o = new JsonObject();
            o.addProperty("code", f.code.toLowerCase(java.util.Locale.ROOT));
            o.addProperty("message", f.getMessage());
            data = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        } else if (result instanceof Raw raw) {
            data = raw.data;
            mime = raw.mime;
        } else if (result == null) {
            data = null;
        } else {
            data = GSON.toJson(result instanceof JsonElement ? result : GSON.toJsonTree(result))
                .getBytes(StandardCharsets.UTF_8);
        }
        if (data == null) {
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", mime);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
        ex.close();
    }

    static void parseQuery(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
