package com.vallelix.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The data of the backend stand-in, in memory: networks, users, groups, messages (updates, comments, polls,
 * events, news, tasks, files and folders), chats, settings; and how each is shown to one signed-in user
 * (counts, flags and permissions are computed from the stored sets on every read). Keys starting with "$"
 * are server-side only.
 */
final class Store {
    interface Sink {
        void send(String channel, Map<String, ?> payload);
    }

    static final Set<String> BASIC = Set.of("public", "restricted", "private", "secret");
    static final Set<String> ORG = Set.of("business_unit", "department", "local_department");
    final Map<String, JsonObject> networks = new LinkedHashMap<>(), users = new LinkedHashMap<>(), groups = new LinkedHashMap<>(),
        messages = new LinkedHashMap<>(), chats = new LinkedHashMap<>(), apps = new LinkedHashMap<>(), announcements = new LinkedHashMap<>();
    final List<JsonObject> featured = new ArrayList<>(), alerts = new ArrayList<>();
    final Map<String, JsonArray> menus = new HashMap<>();
    final Map<String, JsonObject> settings = new HashMap<>(), devices = new HashMap<>(), dnd = new HashMap<>(), presence = new HashMap<>();
    final Map<String, JsonArray> reminderDefaults = new HashMap<>();
    final Map<String, String> timezones = new HashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();
    JsonObject platformAnnouncement;
    volatile String baseUrl = "http://localhost";
    private final Sink sink;
    private long seq = System.currentTimeMillis() % 100000;

    Store(JsonObject seed, Sink sink) {
        this.sink = sink;
        seed.getAsJsonArray("networks").forEach(e -> put(networks, e.getAsJsonObject()));
        seed.getAsJsonArray("users").forEach(e -> put(users, e.getAsJsonObject()));
        seed.getAsJsonArray("groups").forEach(e -> put(groups, e.getAsJsonObject()));
        seed.getAsJsonArray("apps").forEach(e -> put(apps, e.getAsJsonObject()));
        seed.getAsJsonArray("announcements").forEach(e -> put(announcements, e.getAsJsonObject()));
        seed.getAsJsonArray("conversations").forEach(e -> put(chats, e.getAsJsonObject()));
        seed.getAsJsonArray("featured").forEach(e -> featured.add(e.getAsJsonObject()));
        seed.getAsJsonArray("alerts").forEach(e -> alerts.add(e.getAsJsonObject()));
        seed.getAsJsonObject("menus").entrySet().forEach(e -> menus.put(e.getKey(), e.getValue().getAsJsonArray()));
        seed.getAsJsonObject("settings").entrySet().forEach(e -> settings.put(e.getKey(), e.getValue().getAsJsonObject()));
        seed.getAsJsonObject("eventReminderDefaults").entrySet().forEach(e -> reminderDefaults.put(e.getKey(), e.getValue().getAsJsonArray()));
        platformAnnouncement = seed.getAsJsonObject("platformAnnouncement");
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            m.addProperty("$t", Seed.parse(m.get("created").getAsString()));
            if (m.has("$content")) blobs.put(id(m), m.remove("$content").getAsString().getBytes(StandardCharsets.UTF_8));
            put(messages, m);
        }
    }

    private static void put(Map<String, JsonObject> map, JsonObject o) {
        map.put(id(o), o);
    }

    // ---- small JSON helpers ----

    static String id(JsonObject o) {
        return o.get("EID").getAsString();
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean b(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonObject o(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) {
            e = new JsonObject();
            o.add(k, e);
        }
        return e.getAsJsonObject();
    }

    static JsonArray a(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) {
            e = new JsonArray();
            o.add(k, e);
        }
        return e.getAsJsonArray();
    }

    static List<String> strings(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        if (o.has(k) && o.get(k).isJsonArray()) o.getAsJsonArray(k).forEach(e -> out.add(e.getAsString()));
        return out;
    }

    static boolean has(JsonObject o, String k, String v) {
        return strings(o, k).contains(v);
    }

    /** Adds or removes v in the string set o[k]; true when that changed it. */
    static boolean toggle(JsonObject o, String k, String v, boolean on) {
        JsonArray arr = a(o, k);
        JsonPrimitive p = new JsonPrimitive(v);
        if (on == arr.contains(p)) return false;
        if (on) arr.add(p); else arr.remove(p);
        return true;
    }

    static JsonObject publicCopy(JsonObject o) {
        JsonObject c = new JsonObject();
        o.entrySet().forEach(e -> {
            if (!e.getKey().startsWith("$")) c.add(e.getKey(), e.getValue().deepCopy());
        });
        return c;
    }

    static JsonObject of(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], Http.GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** {"_embedded": {key: items}, "_meta": {"total": total}} */
    static JsonObject collection(String key, List<JsonObject> items, int total) {
        JsonArray arr = new JsonArray();
        items.forEach(arr::add);
        return of("_embedded", of(key, arr), "_meta", of("total", total));
    }

    static <T> List<T> page(List<T> all, int offset, int limit) {
        return all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + Math.max(limit, 0)));
    }

    static boolean matches(String text, String q) {
        return q == null || (text != null && text.toLowerCase().contains(q.toLowerCase()));
    }

    String newId(String prefix) {
        return prefix + "-" + (++seq);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    void emit(String channel, Object... kv) {
        Map<String, Object> payload = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) payload.put((String) kv[i], kv[i + 1]);
        sink.send(channel, payload);
    }

    /** Plain maps, lists and values for the emitter's JSON writer (whole numbers stay whole). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(JsonObject o) {
        return (Map<String, Object>) plain(o);
    }

    private static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(x -> m.put(x.getKey(), plain(x.getValue())));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> l.add(plain(x)));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        java.math.BigDecimal d = p.getAsBigDecimal();
        return d.stripTrailingZeros().scale() <= 0 ? (Object) d.longValue() : (Object) d.doubleValue();
    }

    // ---- networks and users ----

    JsonObject network(String n, String user) {
        JsonObject net = networks.get(n);
        if (net == null || role(net, user) == null) throw Http.notFound("network " + n);
        return net;
    }

    static String role(JsonObject holder, String user) {
        return s(o(holder, "$members"), user);
    }

    String permissions(JsonObject net, String user) {
        return s(o(net, "$permissions"), role(net, user));
    }

    boolean isAdmin(String n, String user) {
        return "admin".equals(role(networks.get(n), user));
    }

    String checkPassword(String login, String password) {
        for (JsonObject u : users.values()) {
            if (login != null && (login.equalsIgnoreCase(s(u, "$login")) || login.equalsIgnoreCase(s(u, "primaryEmail")))
                && password != null && password.equals(s(u, "$password"))) return id(u);
        }
        return null;
    }

    boolean knowsEmail(String email) {
        return users.values().stream().anyMatch(u -> email != null && email.equalsIgnoreCase(s(u, "primaryEmail")));
    }

    void setPassword(String user, String password) {
        if (password == null || password.length() < 6) throw Http.bad("the password needs 6 characters or more");
        users.get(user).addProperty("$password", password);
    }

    String accountOf(String user) {
        return s(users.get(user), "$account");
    }

    JsonObject renderNetwork(JsonObject net, String user) {
        JsonObject o = publicCopy(net);
        String perms = permissions(net, user);
        JsonArray list = new JsonArray();
        if (perms != null) for (String p : perms.split(",")) list.add(p);
        o.add("permissions", list);
        o.addProperty("baseUrl", baseUrl);
        JsonObject u = users.get(user);
        JsonObject meta = of("permissions", perms, "passwordRequired", !u.has("$password"));
        meta.addProperty("acceptedTermsVersion", s(o(u, "$acceptedTerms"), id(net)));
        meta.addProperty("acceptedPrivacyStatementVersion", s(o(u, "$acceptedPrivacy"), id(net)));
        if (net.has("$tracking") && b(o(net, "features"), "tracking_users")) meta.add("trackingInfo", trackingInfo(net, user));
        o.add("endUserMetadata", meta);
        return o;
    }

    JsonObject trackingInfo(JsonObject net, String user) {
        JsonObject t = net.getAsJsonObject("$tracking");
        return of("mixpanel", of("shouldTrack", "accepted".equals(s(users.get(user), "trackingBehaviour")),
            "id", s(t, "id") + ":" + user, "properties", t.get("properties")));
    }

    List<String> members(String n) {
        return new ArrayList<>(networks.get(n).getAsJsonObject("$members").keySet());
    }

    JsonObject user(String n, String eid) {
        JsonObject u = users.get(eid);
        if (u == null || role(networks.get(n), eid) == null) throw Http.notFound("user " + eid);
        return u;
    }

    JsonObject renderUser(String eid) {
        JsonObject o = publicCopy(users.get(eid));
        JsonObject p = presence.get(eid);
        o.addProperty("presenceStatus", p == null ? "offline" : s(p, "status"));
        o.add("dnd", dndOf(eid));
        return o;
    }

    JsonObject dndOf(String user) {
        return dnd.computeIfAbsent(user, k -> of("dndEnabled", false, "scheduleEnabled", false, "start", "22:00", "end", "07:00"));
    }

    // ---- groups ----

    JsonObject group(String n, String g, String user) {
        JsonObject grp = groups.get(g);
        if (grp == null || !n.equals(s(grp, "$net")) || !canSeeGroup(grp, user)) throw Http.notFound("group " + g);
        return grp;
    }

    boolean canSeeGroup(JsonObject g, String user) {
        return !"secret".equals(s(g, "groupType")) || role(g, user) != null;
    }

    boolean canReadGroup(JsonObject g, String user) {
        String type = s(g, "groupType");
        if (role(g, user) != null || "public".equals(type)) return true;
        return ORG.contains(type) && permissions(networks.get(s(g, "$net")), user).contains("access_all_business_units");
    }

    String groupPermissions(JsonObject g, String user) {
        String role = role(g, user), type = s(g, "groupType");
        if ("admin".equals(role)) return "view_group_time,post_message,post_poll,post_news,invite,edit,leave";
        if (role != null) return "view_group_time,post_message,post_poll" + (ORG.contains(type) ? "" : ",leave");
        if ("public".equals(type)) return "view_group_time,join";
        if ("restricted".equals(type) || "private".equals(type)) return has(g, "$pending", user) ? "" : "request_membership";
        return canReadGroup(g, user) ? "view_group_time" : "";
    }

    JsonObject renderGroup(JsonObject g, String user, boolean withParent) {
        JsonObject o = publicCopy(g);
        o.addProperty("numMembers", g.getAsJsonObject("$members").size());
        o.addProperty("hasExternalMembers", g.getAsJsonObject("$members").keySet().stream().anyMatch(u -> b(users.get(u), "external")));
        String parent = s(g, "$parent");
        if (withParent && parent != null) o.add("parent", renderGroup(groups.get(parent), user, false));
        String role = role(g, user);
        o.add("endUserMetadata", of("permissions", groupPermissions(g, user), "role", role != null ? role : has(g, "$pending", user) ? "pending" : "none",
            "notificationsEnabled", has(g, "$notify", user), "member", role != null));
        return o;
    }

    /** Groups of network n the user may see, filtered by "type" (group types or "basic"), "scope", "parent" and "q". */
    List<JsonObject> findGroups(String n, String user, String types, String scope, String parent, String q) {
        Set<String> wanted = new java.util.HashSet<>();
        if (types != null) for (String t : types.split(",")) {
            if (t.equals("basic")) wanted.addAll(BASIC); else if (t.equals("any_department")) wanted.addAll(Set.of("department", "local_department"));
            else wanted.add(t);
        }
        return groups.values().stream()
            .filter(g -> n.equals(s(g, "$net")) && canSeeGroup(g, user))
            .filter(g -> wanted.isEmpty() || wanted.contains(s(g, "groupType")))
            .filter(g -> !"my_groups".equals(scope) || role(g, user) != null)
            .filter(g -> parent == null || parent.equals(s(g, "$parent")))
            .filter(g -> matches(s(g, "name"), q) || matches(s(g, "description"), q))
            .sorted(Comparator.comparing(g -> s(g, "name")))
            .collect(Collectors.toList());
    }

    // ---- messages ----

    JsonObject message(String n, String m, String user) {
        JsonObject msg = messages.get(m);
        if (msg == null || !n.equals(s(msg, "$net")) || !canSee(msg, user)) throw Http.notFound("message " + m);
        return msg;
    }

    String type(JsonObject m) {
        return s(m, "messageType");
    }

    JsonObject parentOf(JsonObject m) {
        String p = s(m, "parent");
        return p == null ? null : messages.get(p);
    }

    boolean canSee(JsonObject m, String user) {
        JsonObject net = networks.get(s(m, "$net"));
        if (net == null || role(net, user) == null) return false;
        JsonObject parent = parentOf(m);
        if (parent != null) return canSee(parent, user);
        String author = s(m, "$author");
        if (user.equals(author) || "file".equals(type(m))) return true;
        if ("scheduled".equals(s(m, "status"))) return "admin".equals(role(net, user));
        if ("task".equals(type(m))) return has(m, "$assignees", user);
        return tos(m).stream().anyMatch(to -> !"group".equals(s(to, "type")) || canReadGroup(groups.get(s(to, "EID")), user));
    }

    boolean isTimelineItem(JsonObject m) {
        return m.get("parent") == null && Set.of("update", "poll", "event", "news", "app_update").contains(type(m))
            && !"scheduled".equals(s(m, "status"));
    }

    List<JsonObject> comments(JsonObject m) {
        String id = id(m);
        return messages.values().stream().filter(c -> id.equals(s(c, "parent")))
            .sorted(Comparator.comparingLong(c -> c.get("$t").getAsLong())).collect(Collectors.toList());
    }

    /** Whom a message was addressed to: "$to" holds one recipient or a list of them. */
    static List<JsonObject> tos(JsonObject m) {
        JsonElement to = m.get("$to");
        List<JsonObject> out = new ArrayList<>();
        if (to != null && to.isJsonArray()) to.getAsJsonArray().forEach(e -> out.add(e.getAsJsonObject()));
        else if (to != null && to.isJsonObject()) out.add(to.getAsJsonObject());
        return out;
    }

    /** Users addressed by a message: its groups' members, its users, or the whole network. */
    List<String> addressees(JsonObject m) {
        if (m.has("$assignees")) return strings(m, "$assignees");
        if (tos(m).isEmpty()) return members(s(m, "$net"));
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        for (JsonObject to : tos(m)) {
            String t = s(to, "type"), e = s(to, "EID");
            out.addAll("group".equals(t) ? groups.get(e).getAsJsonObject("$members").keySet() : "user".equals(t) ? List.of(e) : members(s(m, "$net")));
        }
        return new ArrayList<>(out);
    }

    JsonObject recipient(JsonObject to) {
        String t = s(to, "type"), e = s(to, "EID");
        JsonObject r = of("EID", e, "type", t);
        if ("group".equals(t)) {
            JsonObject g = groups.get(e);
            r.addProperty("name", s(g, "name"));
            r.addProperty("avatar", s(g, "emblemThumbnailUrl"));
            String p = s(g, "$parent");
            if (p != null) r.add("parent", of("EID", p, "name", s(groups.get(p), "name")));
        } else if ("user".equals(t)) {
            JsonObject u = users.get(e);
            r.addProperty("name", s(u, "fullName"));
            r.addProperty("avatar", s(u, "avatarThumbnailUrl"));
            r.addProperty("userState", s(u, "userState"));
            r.addProperty("deleted", b(u, "deleted"));
        } else {
            r.addProperty("name", s(networks.get(e), "name"));
        }
        return r;
    }

    String messagePermissions(JsonObject m, String user) {
        List<String> p = new ArrayList<>();
        boolean author = user.equals(s(m, "$author")), admin = isAdmin(s(m, "$net"), user);
        String t = type(m);
        if (!"file".equals(t)) p.add("like");
        if (author) p.add("edit");
        if (author || admin) p.add("delete");
        if ("event".equals(t) && author) p.add(b(m.getAsJsonObject("event"), "canceled") ? "reinstate" : "cancel");
        if ("poll".equals(t) && !b(m, "ended")) p.add("vote");
        if ("task".equals(t) && has(m, "$assignees", user)) p.add("change_task_status");
        if (!b(m, "locked") && b(m, "commentable", true)) p.add("comment");
        return String.join(",", p);
    }

    static boolean b(JsonObject o, String k, boolean def) {
        return o.has(k) ? b(o, k) : def;
    }

    /** A message as the given user sees it; depth limits how far embedded messages are expanded. */
    JsonObject render(JsonObject m, String user, int depth) {
        if (m.has("file")) fileInfo(m);
        JsonObject o = publicCopy(m);
        String t = type(m), author = s(m, "$author");
        JsonObject meta = new JsonObject(), emb = new JsonObject();
        meta.addProperty("permissions", messagePermissions(m, user));
        meta.addProperty("hasLiked", has(m, "$likes", user));
        meta.addProperty("read", has(m, "$reads", user) || user.equals(author));
        meta.addProperty("subscribed", has(m, "$subs", user) || user.equals(author));
        meta.addProperty("member", addressees(m).contains(user));
        o.addProperty("numLikes", strings(m, "$likes").size());
        o.addProperty("numReaders", strings(m, "$reads").size());
        o.addProperty("numComments", (int) comments(m).stream().filter(c -> !c.has("deletedBy")).count());
        o.addProperty("commentable", b(m, "commentable", true));
        if (author != null && users.containsKey(author)) emb.add("author", renderUser(author));
        List<JsonObject> tos = tos(m);
        if (!tos.isEmpty()) {
            JsonArray rs = new JsonArray();
            tos.forEach(to -> rs.add(recipient(to)));
            if (rs.size() == 1) emb.add("recipient", rs.get(0).deepCopy());
            emb.add("recipients", rs);
            o.addProperty("networkAddressed", tos.stream().anyMatch(to -> "network".equals(s(to, "type"))));
            o.addProperty("numRecipients", addressees(m).size());
        }
        if (depth > 0) attachments(m, o, emb, user, depth);
        java.util.Set<String> recent = new java.util.LinkedHashSet<>();
        List<JsonObject> cs = comments(m);
        for (int i = cs.size() - 1; i >= 0 && recent.size() < 3; i--) if (!cs.get(i).has("deletedBy")) recent.add(s(cs.get(i), "$author"));
        if (!recent.isEmpty()) emb.add("recentCommenters", Http.GSON.toJsonTree(recent.stream().map(this::renderUser).collect(Collectors.toList())));
        JsonObject parent = parentOf(m);
        if (parent != null && depth > 0) emb.add("parent", render(parent, user, 0));
        if (m.has("$pin")) {
            JsonObject pin = m.getAsJsonObject("$pin");
            o.add("pinned", of("until", pin.get("until")));
            if (s(pin, "by") != null) emb.add("pinner", renderUser(s(pin, "by")));
        }
        if ("poll".equals(t)) renderPoll(m, o, meta, user);
        if ("event".equals(t)) renderEvent(m, o, meta, emb, user);
        if ("task".equals(t)) renderTask(m, o, emb, user);
        if ("news".equals(t)) {
            o.addProperty("acknowledgeable", b(m, "$acknowledgeable"));
            o.addProperty("numAcknowledged", strings(m, "$acks").size());
            meta.addProperty("acknowledged", has(m, "$acks", user));
        }
        if (m.has("$edited")) o.addProperty("edited", s(m, "$edited"));
        o.add("endUserMetadata", meta);
        o.add("_embedded", emb);
        return o;
    }

    private void attachments(JsonObject m, JsonObject o, JsonObject emb, String user, int depth) {
        List<JsonObject> all = strings(m, "$attachments").stream().map(messages::get).filter(x -> x != null)
            .map(x -> render(x, user, depth - 1)).collect(Collectors.toList());
        if (all.isEmpty()) return;
        if (Set.of("comment", "news", "event", "app_update").contains(type(m))) {
            emb.add("attachments", Http.GSON.toJsonTree(all));
            return;
        }
        JsonArray images = new JsonArray(), files = new JsonArray();
        for (JsonObject f : all) {
            String mime = s(f.getAsJsonObject("file"), "mimeType");
            if (mime.startsWith("video/") && !o.has("video")) o.add("video", f);
            else (mime.startsWith("image/") ? images : files).add(f);
        }
        emb.add("images", images);
        emb.add("files", files);
    }

    private void renderPoll(JsonObject m, JsonObject o, JsonObject meta, String user) {
        JsonObject votes = o(m, "$votes");
        String mine = s(votes, user);
        int total = votes.size();
        for (JsonElement e : o.getAsJsonArray("answers")) {
            JsonObject a = e.getAsJsonObject();
            int n = (int) votes.entrySet().stream().filter(v -> v.getValue().getAsString().equals(s(a, "EID"))).count();
            a.addProperty("numVotes", n);
            a.addProperty("percentageVotes", total == 0 ? 0 : Math.round(100f * n / total));
            a.addProperty("hasUserVoted", s(a, "EID").equals(mine));
        }
        o.addProperty("numVotes", total);
        meta.addProperty("hasVoted", mine != null);
    }

    private void renderEvent(JsonObject m, JsonObject o, JsonObject meta, JsonObject emb, String user) {
        JsonObject rsvp = o(m, "$rsvp"), counts = new JsonObject();
        for (String st : List.of("yes", "maybe", "no")) {
            counts.addProperty(st, (int) rsvp.entrySet().stream().filter(x -> x.getValue().getAsString().equals(st)).count());
        }
        o.getAsJsonObject("event").add("responderCounts", counts);
        meta.addProperty("rsvp", rsvp.has(user) ? s(rsvp, user) : "unspecified");
        JsonArray audience = new JsonArray();
        rsvp.entrySet().forEach(x -> {
            JsonObject u = renderUser(x.getKey());
            u.add("meta", of("rsvp", x.getValue().getAsString()));
            audience.add(u);
        });
        emb.add("audience", audience);
        JsonArray reminders = new JsonArray();
        strings(o(m, "$reminders"), user).forEach(x -> reminders.add(of("minutesBefore", Integer.parseInt(x))));
        meta.add("reminders", reminders);
    }

    private void renderTask(JsonObject m, JsonObject o, JsonObject emb, String user) {
        JsonObject done = o(m, "$completed");
        boolean individual = "individual".equals(s(m, "taskType"));
        String by = individual ? (done.has(user) ? user : null) : done.keySet().stream().findFirst().orElse(null);
        o.addProperty("numAssignees", strings(m, "$assignees").size());
        o.addProperty("numCompleted", done.size());
        o.addProperty("completed", by != null);
        if (by != null) {
            o.add("completedAt", done.get(by));
            emb.add("completedBy", renderUser(by));
        }
    }

    /** Adds file name, url and display urls of a file or folder message. */
    void fileInfo(JsonObject m) {
        JsonObject f = m.getAsJsonObject("file");
        String id = id(m), name = s(f, "filename");
        if ("inode/directory".equals(s(f, "mimeType"))) {
            List<JsonObject> kids = messages.values().stream().filter(x -> id.equals(s(x, "$folder"))).collect(Collectors.toList());
            f.addProperty("numChildren", kids.size());
            f.addProperty("hasSubfolders", kids.stream().anyMatch(k -> "inode/directory".equals(s(k.getAsJsonObject("file"), "mimeType"))));
        } else {
            String url = baseUrl + "/files/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
            f.addProperty("fileUrl", url);
            f.addProperty("size", blobs.containsKey(id) ? blobs.get(id).length : 0);
            JsonObject d = of("timelinePreviewLarge", url);
            if (s(f, "mimeType").startsWith("video/")) d.addProperty("HLS", url);
            f.add("displayUrls", d);
        }
        JsonArray path = new JsonArray();
        for (String p = s(m, "$folder"); p != null && messages.containsKey(p); p = s(messages.get(p), "$folder")) {
            JsonObject pm = messages.get(p);
            JsonArray one = new JsonArray();
            one.add(of("EID", p, "name", s(pm.getAsJsonObject("file"), "filename")));
            one.addAll(path);
            path = one;
        }
        f.add("path", path);
    }

    JsonObject newMessage(String n, String type, String author) {
        JsonObject m = new JsonObject();
        m.addProperty("EID", newId("m"));
        m.addProperty("messageType", type);
        m.addProperty("$net", n);
        m.addProperty("$author", author);
        long t = Math.max(now(), messages.values().stream().mapToLong(x -> x.get("$t").getAsLong()).max().orElse(0) + 1);
        m.addProperty("$t", t);
        m.addProperty("created", Seed.date(t));
        messages.put(id(m), m);
        return m;
    }

    /**
     * Tells a user what another did to a message they can see: an unread alert of that type, in the message's network.
     * A comment's alert is about the commented message and names the comment.
     */
    void alert(String to, String type, String actor, JsonObject m) {
        if (to == null || to.equals(actor) || !canSee(m, to)) return;
        JsonObject parent = parentOf(m);
        long t = Math.max(now(), alerts.stream().mapToLong(x -> Seed.parse(s(x, "created"))).max().orElse(0) + 1);
        JsonObject x = of("EID", newId("al"), "$net", s(m, "$net"), "$to", to, "alertType", type, // with milliseconds, as the app pages by them
            "created", java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(java.time.Instant.ofEpochMilli(t).atOffset(java.time.ZoneOffset.UTC)),
            "$author", actor, "$message", id(parent != null ? parent : m), "read", false);
        if (parent != null) x.addProperty("$comment", id(m));
        alerts.add(x);
    }

    // ---- emitter side ----

    /** The timeline channels a message shows in: its network's and its group's or user's. */
    List<String> timelineChannels(JsonObject m) {
        JsonObject top = parentOf(m) != null ? parentOf(m) : m;
        String n = s(top, "$net");
        List<String> ch = new ArrayList<>(List.of("timeline:" + n));
        for (JsonObject to : tos(top)) if (!"network".equals(s(to, "type"))) ch.add("timeline:" + n + ":" + s(to, "type") + ":" + s(to, "EID"));
        String author = s(top, "$author");
        if (author != null && !ch.contains("timeline:" + n + ":user:" + author)) ch.add("timeline:" + n + ":user:" + author);
        return ch;
    }

    void timelineEvent(JsonObject m, String event) {
        if ("file".equals(type(m)) || "task".equals(type(m))) return;
        for (String ch : timelineChannels(m)) {
            if (m.get("parent") != null) emit(ch, "event", event, "message", id(m), "parent", s(m, "parent"));
            else emit(ch, "event", event, "message", id(m));
        }
    }

    void taskEvent(JsonObject m, String event, String by) {
        Map<String, Object> who = by == null ? null : asMap(renderUser(by));
        for (String u : strings(m, "$assignees")) emit("tasks:" + accountOf(u), "event", event, "message", id(m), "completedBy", who);
    }

    /** What a client gets right after subscribing to a channel, if anything. */
    Map<String, ?> current(String channel) {
        return "platform_announcement".equals(channel) && platformAnnouncement != null ? asMap(platformAnnouncement) : null;
    }

    Http.Raw download(String path) {
        String id = Http.decode(path.split("/")[0]);
        JsonObject m = messages.get(id);
        if (m == null || !blobs.containsKey(id)) throw Http.notFound("file " + id);
        return new Http.Raw(blobs.get(id), s(m.getAsJsonObject("file"), "mimeType"));
    }
}
