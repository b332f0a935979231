package com.vallelix.stub.backend;

import static com.vallelix.stub.backend.Store.matches;
import static com.vallelix.stub.backend.Store.of;
import static com.vallelix.stub.backend.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Stands in for the app's search backend: plain text search over the stored data, grouped by result type. */
final class Search {
    /** Search type (as the app sends it) → key of its hits in "_embedded". */
    private static final Map<String, String> KEYS = new LinkedHashMap<>();

    static {
        for (String t : List.of("message:update", "message:poll", "message:comment", "message:news", "message:file:document",
            "message:event", "message:file:image", "message:file:video", "group:basic", "group:business_unit", "group:any_department")) {
            KEYS.put(t, t.replaceFirst("^(message|group)", "$1s"));
        }
        KEYS.put("user", "users");
        KEYS.put("conversation>message", "conversations");
    }

    private final Store st;

    Search(Store st) {
        this.st = st;
    }

    Object search(Http.Req q) {
        String n = q.p(0), text = q.q("q");
        st.network(n, q.user);
        if (text == null || text.isBlank()) throw Http.bad("q missing");
        List<String> types = q.q("type") == null ? new ArrayList<>(KEYS.keySet()) : List.of(q.q("type").split(","));
        int offset = q.qi("offset", 0), limit = q.qi("limit", 3);
        JsonObject emb = new JsonObject(), hits = new JsonObject();
        for (Map.Entry<String, String> k : KEYS.entrySet()) {
            List<JsonObject> found = types.contains(k.getKey()) ? find(n, q.user, k.getKey(), text) : List.of();
            JsonArray arr = new JsonArray();
            Store.page(found, offset, limit).forEach(arr::add);
            emb.add(k.getValue(), arr);
            hits.addProperty(k.getKey(), found.size());
        }
        return of("_embedded", emb, "_meta", of("numHits", hits));
    }

    private List<JsonObject> find(String n, String user, String type, String text) {
        if (type.equals("user")) {
            return st.members(n).stream().map(st.users::get)
                .filter(u -> matches(s(u, "fullName"), text) || matches(s(u, "jobTitle"), text))
                .sorted(Comparator.comparing(u -> s(u, "fullName")))
                .map(u -> of("EID", Store.id(u), "fullName", s(u, "fullName"), "jobTitle", s(u, "jobTitle") == null ? "" : s(u, "jobTitle"),
                    "type", "user", "avatarThumbnailUrl", s(u, "avatarThumbnailUrl") == null ? "" : s(u, "avatarThumbnailUrl")))
                .collect(Collectors.toList());
        }
        if (type.startsWith("group:")) {
            String kind = type.substring(6);
            return st.findGroups(n, user, kind, null, null, text).stream().map(g -> {
                JsonObject r = st.renderGroup(g, user, false);
                return of("EID", Store.id(g), "name", s(g, "name"), "numMembers", r.get("numMembers"), "emblemThumbnailUrl", s(g, "emblemThumbnailUrl"));
            }).collect(Collectors.toList());
        }
        if (type.equals("conversation>message")) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : st.chats.values()) {
                if (!n.equals(s(c, "$net")) || !Store.has(c, "$participants", user)) continue;
                JsonObject last = null;
                for (var e : Store.a(c, "$messages")) if (matches(s(e.getAsJsonObject(), "body"), text)) last = e.getAsJsonObject();
                if (last == null) continue;
                JsonObject m = Store.publicCopy(last);
                m.addProperty("messageType", "private");
                m.add("_embedded", of("author", st.renderUser(s(last, "$author"))));
                out.add(of("EID", Store.id(c), "_embedded", of("lastMessage", m)));
            }
            return out;
        }
        String kind = type.substring(8);
        return st.messages.values().stream()
            .filter(m -> n.equals(s(m, "$net")) && st.canSee(m, user) && !m.has("deletedBy") && isKind(m, kind))
            .filter(m -> matches(s(m, "title"), text) || matches(s(m, "body"), text)
                || m.has("file") && matches(s(m.getAsJsonObject("file"), "filename"), text))
            .sorted(Comparator.comparingLong((JsonObject m) -> m.get("$t").getAsLong()).reversed())
            .map(m -> st.render(m, user, m.has("file") ? 0 : 1))
            .collect(Collectors.toList());
    }

    private boolean isKind(JsonObject m, String kind) {
        String t = s(m, "messageType");
        if (!kind.startsWith("file:")) return kind.equals(t) && !"scheduled".equals(s(m, "status"));
        if (!"file".equals(t)) return false;
        String mime = s(m.getAsJsonObject("file"), "mimeType");
        if (mime.equals("inode/directory")) return false;
        String media = mime.startsWith("image/") ? "image" : mime.startsWith("video/") ? "video" : "document";
        return kind.equals("file:" + media);
    }

    Object suggestions(Http.Req q) {
        String n = q.p(0), text = q.q("q");
        st.network(n, q.user);
        if (text == null || text.isBlank()) throw Http.bad("q missing");
        String types = q.q("type") == null ? "news_item,group,user,event,poll" : q.q("type");
        JsonArray out = new JsonArray();
        for (String t : types.split(",")) {
            List<JsonObject> found = switch (t) {
                case "user" -> find(n, q.user, "user", text).stream()
                    .map(u -> of("EID", s(u, "EID"), "type", t, "text", s(u, "fullName"), "description", s(u, "jobTitle"))).collect(Collectors.toList());
                case "group" -> st.findGroups(n, q.user, null, null, null, text).stream()
                    .map(g -> of("EID", Store.id(g), "type", t, "text", s(g, "name"), "description", s(g, "groupType"))).collect(Collectors.toList());
                case "news_item", "event", "poll" -> find(n, q.user, "message:" + (t.equals("news_item") ? "news" : t), text).stream()
                    .map(m -> of("EID", s(m, "EID"), "type", t, "text", s(m, "title"),
                        "description", t.equals("event") ? s(m.getAsJsonObject("event").getAsJsonObject("start"), "dateTime")
                            : t.equals("news_item") ? s(m, "publishAt") : s(m, "body"))).collect(Collectors.toList());
                default -> List.<JsonObject>of();
            };
            found.stream().limit(5).forEach(out::add);
        }
        return of("suggestions", out);
    }
}
