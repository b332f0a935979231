/*
 * Answers the app's REST calls from an in-memory Store: routes() registers handlers on an
 * Http.Router by method and path pattern. Each handler acts as the signed-in q.user, reading path
 * parts with q.p, query values with q.q and q.qi, and the body with q.json. Many handlers first
 * resolve the network or message through net and msg, and refusals leave as Http.Fail, with 403
 * from forbidden. Lists go through page and collection, with offset 0 and limit 20 by default (30
 * for files). Writes change the Store's JSON objects in place, keep bookkeeping under keys
 * starting with $, and report changes through timelineEvent, alert and emit.
 */
package com.vallelix.stub.backend;

import static com.vallelix.stub.backend.Store.a;
import static com.vallelix.stub.backend.Store.b;
import static com.vallelix.stub.backend.Store.collection;
import static com.vallelix.stub.backend.Store.has;
import static com.vallelix.stub.backend.Store.id;
import static com.vallelix.stub.backend.Store.matches;
import static com.vallelix.stub.backend.Store.o;
import static com.vallelix.stub.backend.Store.of;
import static com.vallelix.stub.backend.Store.page;
import static com.vallelix.stub.backend.Store.role;
import static com.vallelix.stub.backend.Store.s;
import static com.vallelix.stub.backend.Store.strings;
import static com.vallelix.stub.backend.Store.toggle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stands in for the app's REST API (base path /api/): the paths of the app's Retrofit interfaces in
 * com.vallelix.api, each computed from the {@link Store} and the request of the signed-in user.
 */
final class Api {
    private final Store st;

    Api(Store store) {
        this.st = store;
    }

    private static Http.Fail forbidden(String what) {
        return new Http.Fail(403, "INSUFFICIENT_SCOPE", what);
    }

    private JsonObject net(Http.Req r) {
        return st.network(r.p(0), r.user);
    }

    private JsonObject msg(Http.Req r) {
        net(r);
        return st.message(r.p(0), r.p(1), r.user);
    }

    private JsonObject msgs(List<JsonObject> all, Http.Req r, int depth) {
        List<JsonObject> p = page(all, r.qi("offset", 0), r.qi("limit", 20));
        return collection("messages", p.stream().map(m -> st.render(m, r.user, depth)).collect(Collectors.toList()), all.size());
    }

    private JsonObject users(List<String> eids, Http.Req r) {
        List<String> p = page(eids, r.qi("offset", 0), r.qi("limit", 20));
        return collection("users", p.stream().map(st::renderUser).collect(Collectors.toList()), eids.size());
    }

    private List<String> byName(java.util.Collection<String> eids, String q) {
        return eids.stream().filter(u -> matches(s(st.users.get(u), "fullName"), q) || matches(s(st.users.get(u), "jobTitle"), q))
            .sorted(Comparator.comparing(u -> s(st.users.get(u), "fullName"))).collect(Collectors.toList());
    }

    private static long time(JsonObject m) {
        return m.get("$t").getAsLong();
    }

    private static long publishTime(JsonObject m) {
        return m.has("publishAt") ? Seed.parse(s(m, "publishAt")) : time(m);
    }

    private List<JsonObject> visible(String n, String user, Predicate<JsonObject> p) {
        return st.messages.values().stream().filter(m -> n.equals(s(m, "$net")) && st.canSee(m, user) && p.test(m))
            .sorted(Comparator.comparingLong(Api::time).reversed()).collect(Collectors.toList());
    }

    private JsonObject ok(String eid, String status) {
        return of("EID", eid, "status", status);
    }

    void routes(Http.Router r) {
        networks(r);
        timeline(r);
        messages(r);
        pollsEventsTasks(r);
        files(r);
        usersAndGroups(r);
        settings(r);
        misc(r);
        chats(r);
        groupTypesAndPictures(r);
    }

    private void networks(Http.Router r) {
        r.on("GET", "networks", q -> {
            JsonArray out = new JsonArray();
            st.networks.values().stream().filter(n -> role(n, q.user) != null).forEach(n -> out.add(st.renderNetwork(n, q.user)));
            return out;
        });
        r.on("GET", "networks/{n}/terms", q -> legal(net(q), "terms"));
        r.on("GET", "networks/{n}/privacy_statement", q -> legal(net(q), "privacyStatement"));
        r.on("GET", "networks/{n}/legal_notice", q -> legal(net(q), "legalNotice"));
        r.on("POST", "networks/{n}/terms/accept", q -> accept(q, "terms", "$acceptedTerms"));
        r.on("POST", "networks/{n}/privacy_statement/accept", q -> accept(q, "privacyStatement", "$acceptedPrivacy"));
        r.on("GET", "networks/{n}/activity_control", q -> {
            JsonObject ac = net(q).getAsJsonObject("$activityControl");
            if (ac == null) throw Http.notFound("activity control");
            java.time.ZoneId.of(q.q("timezone") == null ? "UTC" : q.q("timezone"));
            JsonObject c = of("durationSeconds", ac.get("usedSeconds").getAsLong(), "limitSeconds", ac.get("limitSeconds").getAsLong(),
                "exempt", has(ac, "exempt", q.user));
            return of("_embedded", of("networkProfile", of("activityControl", c)));
        });
        r.on("GET", "networks/{n}/activity_control/statement", q -> {
            JsonObject ac = net(q).getAsJsonObject("$activityControl");
            if (ac == null) throw Http.notFound("activity control statement");
            return ac.get("statement");
        });
        r.on("POST", "networks/{n}/users/{u}/activity_control/statement", q -> {
            JsonObject ac = net(q).getAsJsonObject("$activityControl");
            if (ac == null || !q.p(1).equals(q.user)) throw forbidden("statement");
            toggle(ac, "exempt", q.user, true);
            return null;
        });
        r.on("POST", "networks/{n}/tracking/consent", q -> tracking(q, "accepted"));
        r.on("DELETE", "networks/{n}/tracking/consent", q -> tracking(q, "declined"));
        r.on("PUT", "networks/{n}/timezone", q -> {
            net(q);
            String tz = s(q.json(), "timezone");
            java.time.ZoneId.of(tz);
            st.timezones.put(q.user, tz);
            return null;
        });
        r.on("PUT", "networks/{n}/presence", q -> {
            net(q);
            String status = q.q("status");
            if (!Set.of("online", "idle", "offline").contains(status)) throw Http.bad("status");
            String last = Seed.zoned(Store.now());
            st.presence.put(q.user, of("status", status, "lastOnline", last));
            st.emit("presence:" + q.p(0), "user", q.user, "status", status, "lastOnline", last);
            return null;
        });
    }

    private JsonElement legal(JsonObject net, String key) {
        if (!net.has(key)) throw Http.notFound(key);
        return net.get(key);
    }

    private Object accept(Http.Req q, String key, String field) {
        JsonObject doc = net(q).getAsJsonObject(key);
        if (doc == null || !s(doc, "version").equals(q.q("version"))) throw Http.bad("not the current version");
        o(st.users.get(q.user), field).addProperty(q.p(0), q.q("version"));
        if (key.equals("privacyStatement")) st.users.get(q.user).addProperty("privacyStatementAccepted", true);
        return null;
    }

    private Object tracking(Http.Req q, String value) {
        JsonObject net = net(q);
        st.users.get(q.user).addProperty("trackingBehaviour", value);
        return of("data", of("trackingInfo", net.has("$tracking") ? st.trackingInfo(net, q.user) : null));
    }

    private void timeline(Http.Router r) {
        r.on("GET", "networks/{n}/timeline", q -> {
            String n = q.p(0), g = q.q("group"), u = q.q("user");
            net(q);
            if (g != null && !st.canReadGroup(st.group(n, g, q.user), q.user)) throw forbidden("group timeline");
            if (u != null) st.user(n, u);
            Long after = q.q("after") == null ? null : Seed.parse(q.q("after")), before = q.q("before") == null ? null : Seed.parse(q.q("before"));
            List<JsonObject> all = visible(n, q.user, m -> {
                if (!st.isTimelineItem(m) || after != null && time(m) <= after || before != null && time(m) >= before) return false;
                if (g != null) return Store.tos(m).stream().anyMatch(to -> g.equals(s(to, "EID")));
                return u == null || u.equals(s(m, "$author")) || Store.tos(m).stream().anyMatch(to -> u.equals(s(to, "EID")));
            });
            return msgs(all, q, 1);
        });
        r.on("GET", "networks/{n}/timeline/postable_types", q -> postable(net(q), null, q.user));
        r.on("GET", "networks/{n}/groups/{g}/timeline/postable_types", q -> postable(net(q), st.group(q.p(0), q.p(1), q.user), q.user));
        r.on("GET", "networks/{n}/users/{u}/timeline/postable_types", q -> {
            JsonObject net = net(q);
            st.user(q.p(0), q.p(1));
            List<String> types = new ArrayList<>();
            if (st.permissions(net, q.user).contains("post_to_network")) types.add("update");
            return of("messageTypes", types);
        });
        r.on("POST", "networks/{n}/timeline/pins", q -> pin(q, true));
        r.on("DELETE", "networks/{n}/timeline/pins", q -> pin(q, false));
    }

    private JsonObject postable(JsonObject net, JsonObject group, String user) {
        List<String> types = new ArrayList<>();
        String p = group == null ? st.permissions(net, user) : st.groupPermissions(group, user);
        boolean polls = b(o(net, "features"), "polls");
        if (p.contains(group == null ? "post_to_network" : "post_message")) types.add("update");
        if (p.contains("post_news")) types.add("news");
        if (polls && p.contains(group == null ? "post_polls_to_network" : "post_poll")) types.add("poll");
        if (p.contains(group == null ? "post_events" : "post_news")) types.add("event");
        return of("messageTypes", types);
    }

    private Object pin(Http.Req q, boolean on) {
        net(q);
        JsonObject body = q.json();
        JsonObject m = st.message(q.p(0), s(body, "messageEid"), q.user);
        if (!st.isAdmin(q.p(0), q.user) && !q.user.equals(s(m, "$author"))) throw forbidden("pin");
        if (on) {
            for (JsonObject other : st.messages.values()) {
                if (other != m && other.has("$pin") && q.p(0).equals(s(other, "$net"))) {
                    other.remove("$pin");
                    st.timelineEvent(other, "unpin");
                }
            }
            String until = s(body, "until");
            m.add("$pin", of("until", until == null ? null : Seed.zoned(Seed.parse(until)), "by", q.user));
        } else {
            m.remove("$pin");
        }
        st.timelineEvent(m, on ? "pin" : "unpin");
        return null;
    }

    private void messages(Http.Router r) {
        r.on("GET", "networks/{n}/messages", q -> {
            String n = q.p(0), parent = q.q("parent"), type = q.q("type"), status = q.q("status");
            net(q);
            if (parent != null) {
                JsonObject p = st.message(n, parent, q.user);
                List<JsonObject> c = st.comments(p);
                return msgs(c, q, 1);
            }
            Long before = q.q("date_before") == null ? null : Seed.parse(q.q("date_before"));
            List<JsonObject> all = visible(n, q.user, m -> m.get("parent") == null && !"file".equals(s(m, "messageType"))
                && (type == null || type.equals(s(m, "messageType")))
                && (status == null || status.equals(s(m, "status")))
                && (before == null || time(m) < before)); // the app pages by the creation date of the last item it holds
            all.sort(Comparator.comparingLong(Api::publishTime).thenComparingLong(Api::time).reversed());
            return msgs(all, q, 1);
        });
        r.on("GET", "networks/{n}/messages/{m}", q -> st.render(msg(q), q.user, 1));
        r.on("POST", "networks/{n}/messages", this::create);
        r.on("PUT", "networks/{n}/messages/{m}", q -> {
            JsonObject m = msg(q), body = q.json();
            if (!q.user.equals(s(m, "$author"))) throw forbidden("edit");
            JsonObject old = Store.publicCopy(m);
            old.add("$attachments", a(m, "$attachments").deepCopy());
            old.addProperty("$t", m.has("$editedAt") ? m.get("$editedAt").getAsLong() : time(m));
            a(m, "$history").add(old);
            m.addProperty("body", s(body, "body"));
            content(m, body);
            long now = Store.now();
            m.addProperty("$editedAt", now);
            m.addProperty("edited", Seed.date(now));
            st.timelineEvent(m, "update");
            return null;
        });
        r.on("DELETE", "networks/{n}/messages/{m}", q -> {
            net(q);
            JsonObject m = st.messages.get(q.p(1));
            if (m == null || m.has("deletedBy")) return null; // a second delete (after the socket event) is fine
            st.message(q.p(0), q.p(1), q.user);
            boolean author = q.user.equals(s(m, "$author"));
            if (!author && !st.isAdmin(q.p(0), q.user)) throw forbidden("delete");
            st.timelineEvent(m, "delete");
            if ("comment".equals(s(m, "messageType"))) {
                m.addProperty("deletedBy", author ? "author" : "admin");
                m.addProperty("body", "");
            } else {
                if ("task".equals(s(m, "messageType"))) st.taskEvent(m, "deleted", null);
                st.messages.values().removeIf(x -> q.p(1).equals(s(x, "parent")) || x == m);
            }
            return null;
        });
        r.on("GET", "networks/{n}/messages/{m}/history", q -> {
            JsonObject m = msg(q);
            List<JsonObject> versions = new ArrayList<>();
            versions.add(st.render(m, q.user, 1));
            List<JsonElement> h = new ArrayList<>();
            a(m, "$history").forEach(h::add);
            java.util.Collections.reverse(h);
            for (JsonElement e : h) {
                JsonObject v = e.getAsJsonObject().deepCopy();
                copyInternals(m, v);
                JsonObject out = st.render(v, q.user, 1);
                out.addProperty("edited", Seed.date(e.getAsJsonObject().get("$t").getAsLong()));
                versions.add(out);
            }
            return collection("messages", versions, versions.size());
        });
        r.on("PUT", "networks/{n}/messages/{m}/commentable", q -> flag(q, "commentable"));
        r.on("PUT", "networks/{n}/messages/{m}/locked", q -> flag(q, "locked"));
        r.on("POST", "networks/{n}/messages/{m}/like", q -> like(q, true));
        r.on("DELETE", "networks/{n}/messages/{m}/like", q -> like(q, false));
        r.on("POST", "networks/{n}/messages/{m}/subscription", q -> mark(msg(q), "$subs", q.user, true));
        r.on("DELETE", "networks/{n}/messages/{m}/subscription", q -> mark(msg(q), "$subs", q.user, false));
        r.on("POST", "networks/{n}/messages/{m}/views", q -> mark(msg(q), "$reads", q.user, true));
        r.on("POST", "networks/{n}/messages/{m}/read", q -> mark(msg(q), "$reads", q.user, true));
        r.on("POST", "networks/{n}/news/{m}/read", q -> mark(news(q), "$reads", q.user, true));
        r.on("POST", "networks/{n}/news/{m}/acknowledge", q -> {
            JsonObject m = news(q);
            if (!b(m, "$acknowledgeable")) throw Http.bad("not acknowledgeable");
            toggle(m, "$reads", q.user, true);
            toggle(m, "$acks", q.user, true);
            return null;
        });
        r.on("PUT", "networks/{n}/messages/{m}/reminders", q -> {
            JsonObject m = msg(q);
            if (!"event".equals(s(m, "messageType"))) throw Http.bad("reminders are for events");
            JsonArray mins = new JsonArray(), out = new JsonArray();
            for (JsonElement e : q.json().getAsJsonArray("reminders")) {
                int v = e.getAsJsonObject().get("minutesBefore").getAsInt();
                mins.add(String.valueOf(v));
                out.add(of("minutesBefore", v));
            }
            o(m, "$reminders").add(q.user, mins);
            return of("reminders", out);
        });
        r.on("GET", "networks/{n}/messages/{m}/recipients", q -> {
            JsonObject m = msg(q);
            List<JsonObject> rs = new ArrayList<>();
            Store.tos(m).forEach(to -> rs.add(st.recipient(to)));
            if (m.has("$assignees")) strings(m, "$assignees").forEach(u -> rs.add(st.recipient(of("EID", u, "type", "user"))));
            List<JsonObject> p = page(rs, q.qi("offset", 0), q.qi("limit", 20));
            return collection("recipients", p, rs.size());
        });
        r.on("GET", "networks/{n}/messages/{m}/likers", q -> users(byName(strings(msg(q), "$likes"), null), q));
        r.on("GET", "networks/{n}/messages/{m}/assignees", q -> {
            JsonObject m = msg(q);
            boolean completed = Boolean.parseBoolean(q.q("completed"));
            return users(byName(strings(m, "$assignees").stream().filter(u -> o(m, "$completed").has(u) == completed)
                .collect(Collectors.toList()), null), q);
        });
        r.on("GET", "networks/{n}/messages/{m}/addressees", q -> {
            JsonObject m = msg(q);
            String key = q.q("acknowledged") != null ? "$acks" : "$reads", flag = q.q("acknowledged") != null ? q.q("acknowledged") : q.q("read");
            boolean want = Boolean.parseBoolean(flag);
            return users(byName(st.addressees(m).stream().filter(u -> flag == null || has(m, key, u) == want).collect(Collectors.toList()), null), q);
        });
        r.on("GET", "networks/{n}/messages/{m}/audience", q -> {
            JsonObject rsvp = o(msg(q), "$rsvp");
            String want = q.q("rsvp");
            List<String> eids = byName(rsvp.keySet().stream().filter(u -> want == null || want.equals(s(rsvp, u))).collect(Collectors.toList()), null);
            List<String> p = page(eids, q.qi("offset", 0), q.qi("limit", 20));
            return collection("users", p.stream().map(u -> {
                JsonObject x = st.renderUser(u);
                x.add("meta", of("rsvp", s(rsvp, u)));
                return x;
            }).collect(Collectors.toList()), eids.size());
        });
        // Stands in for a translation engine: the message's own title and body, labelled with the reader's language.
        r.on("GET", "networks/{n}/messages/{m}/translation", q -> {
            JsonObject m = msg(q);
            String language = s(st.users.get(q.user), "preferredLanguage");
            String label = "Translated to " + java.util.Locale.forLanguageTag(language == null ? "en" : language).getDisplayLanguage(java.util.Locale.ENGLISH);
            return of("EID", id(m), "translations", of("body", s(m, "body"), "label", label, "title", s(m, "title")));
        });
        r.on("GET", "embeds", q -> {
            String url = q.q("url");
            URI u = URI.create(url == null ? "" : url.trim());
            if (u.getHost() == null || !Set.of("http", "https").contains(u.getScheme())) throw Http.bad("not a web address");
            String path = u.getPath() == null ? "" : u.getPath().replaceAll("/+$", "");
            String title = path.isEmpty() ? u.getHost() : path.substring(path.lastIndexOf('/') + 1).replace('-', ' ');
            JsonObject meta = of("type", "link", "title", title, "description", u.getHost() + path, "providerUrl",
                u.getScheme() + "://" + u.getHost(), "embedUrl", url, "thumbnailUrl", "", "thumbnailWidth", 0, "thumbnailHeight", 0);
            return of("embedUrl", url, "desktopThumbnailUrl", "", "metadata", meta);
        });
    }

    /** Copies the sets that a history version shares with the live message, so it renders alike. */
    private static void copyInternals(JsonObject from, JsonObject to) {
        for (String k : List.of("$net", "$author", "$to", "$likes", "$reads")) if (from.has(k)) to.add(k, from.get(k));
        to.addProperty("$t", time(from));
    }

    private JsonObject news(Http.Req q) {
        JsonObject m = msg(q);
        if (!"news".equals(s(m, "messageType"))) throw Http.notFound("news " + q.p(1));
        return m;
    }

    private static Object mark(JsonObject m, String key, String user, boolean on) {
        toggle(m, key, user, on);
        return null;
    }

    private Object flag(Http.Req q, String field) {
        JsonObject m = msg(q);
        if (!q.user.equals(s(m, "$author")) && !st.isAdmin(q.p(0), q.user)) throw forbidden(field);
        m.addProperty(field, Boolean.parseBoolean(q.q("value")));
        st.timelineEvent(m, "update");
        return null;
    }

    private Object like(Http.Req q, boolean on) {
        JsonObject m = msg(q);
        if (!toggle(m, "$likes", q.user, on)) return null;
        st.timelineEvent(m, on ? "like" : "unlike");
        if (on) st.alert(s(m, "$author"), "like", q.user, m);
        return null;
    }

    /** Body, mentions, embeds and attachments of a new or edited message. */
    private void content(JsonObject m, JsonObject body) {
        if (body.has("mentions")) m.add("mentions", body.get("mentions"));
        if (body.has("embed")) m.add("embeds", body.get("embed"));
        JsonArray att = new JsonArray();
        for (String k : List.of("attachments", "images", "videos", "files")) {
            if (!body.has(k) || !body.get(k).isJsonArray()) continue;
            for (JsonElement e : body.getAsJsonArray(k)) {
                String eid = s(e.getAsJsonObject(), "EID");
                JsonObject f = st.messages.get(eid);
                if (f == null || !"file".equals(s(f, "messageType"))) throw Http.bad("unknown attachment " + eid);
                if (!att.contains(new JsonPrimitive(eid))) att.add(eid);
            }
        }
        m.add("$attachments", att);
    }

    private Object create(Http.Req q) {
        String n = q.p(0);
        JsonObject net = net(q), body = q.json();
        String type = s(body, "type"), text = s(body, "text");
        if (type == null) throw Http.bad("type missing");
        if ("private".equals(type)) return privateMessage(q, body);
        JsonObject to = body.has("targetAudience") && !body.get("targetAudience").isJsonNull() ? body.getAsJsonObject("targetAudience")
            : body.has("recipient") && !body.get("recipient").isJsonNull() ? body.getAsJsonObject("recipient") : null;
        if (to == null) throw Http.bad("recipient missing");
        JsonObject m;
        if ("comment".equals(type)) {
            JsonObject parent = st.message(n, s(to, "EID"), q.user);
            if (b(parent, "locked") || !Store.b(parent, "commentable", true)) throw forbidden("comments are closed");
            m = st.newMessage(n, "comment", q.user);
            m.addProperty("parent", id(parent));
            toggle(parent, "$subs", q.user, true);
        } else {
            String t = s(to, "type"), eid = s(to, "EID");
            String perms = "group".equals(t) ? st.groupPermissions(st.group(n, eid, q.user), q.user) : st.permissions(net, q.user);
            String need = "group".equals(t) ? ("news".equals(type) ? "post_news" : "post_message")
                : "news".equals(type) ? "post_news" : "event".equals(type) ? "post_events" : "post_to_network";
            if ("user".equals(t)) st.user(n, eid);
            else if ("network".equals(t) && !n.equals(eid)) throw Http.bad("other network");
            // The network may let the user post news or updates to every group, whatever the group allows.
            String allGroups = "news".equals(type) ? "post_news_to_all_groups" : "update".equals(type) ? "post_updates_to_all_groups" : null;
            boolean toAllGroups = "group".equals(t) && allGroups != null && st.permissions(net, q.user).contains(allGroups);
            if (!perms.contains(need) && !toAllGroups) throw forbidden(need);
            m = st.newMessage(n, type, q.user);
            m.add("$to", of("EID", eid, "type", t));
            for (String k : List.of("title", "htmlBody", "event")) if (body.has(k)) m.add(k, body.get(k));
            image(q, body, "headerBackground", m, "headerBackgroundUrl");
            if ("news".equals(type)) {
                String publishAt = s(body, "publishAt");
                boolean later = publishAt != null && Seed.parse(publishAt) > Store.now();
                m.addProperty("status", later ? "scheduled" : "published");
                m.addProperty("publishAt", Seed.zoned(later ? Seed.parse(publishAt) : Store.now()));
                m.addProperty("$acknowledgeable", b(body, "acknowledgeable"));
                if (body.has("commentable")) m.addProperty("commentable", b(body, "commentable"));
            }
        }
        m.addProperty("body", text == null ? "" : text);
        content(m, body);
        toggle(m, "$subs", q.user, true);
        if ("comment".equals(type)) st.alert(s(st.parentOf(m), "$author"), "new_comment", q.user, m);
        if (m.has("mentions") && m.get("mentions").isJsonArray()) for (JsonElement e : m.getAsJsonArray("mentions")) {
            if ("user".equals(s(e.getAsJsonObject(), "type"))) st.alert(s(e.getAsJsonObject(), "EID"), "mention", q.user, m);
        }
        if (!"scheduled".equals(s(m, "status"))) st.timelineEvent(m, "create");
        return ok(id(m), "created");
    }

    private Object privateMessage(Http.Req q, JsonObject body) {
        String n = q.p(0);
        JsonObject to = body.getAsJsonObject("recipient");
        if (to == null) throw Http.bad("recipient missing");
        JsonObject chat;
        if ("user".equals(s(to, "type"))) {
            String other = s(to, "EID");
            st.user(n, other);
            chat = st.chats.values().stream().filter(c -> n.equals(s(c, "$net")) && "one-on-one".equals(s(c, "conversationType"))
                && has(c, "$participants", q.user) && has(c, "$participants", other)).findFirst().orElse(null);
            if (chat == null) {
                chat = of("EID", st.newId("chat"), "$net", n, "conversationType", "one-on-one", "title", "", "started", Seed.date(Store.now()),
                    "$participants", List.of(q.user, other));
                st.chats.put(id(chat), chat);
            }
        } else {
            chat = chat(n, s(to, "EID"), q.user);
        }
        String eid = st.newId("pm");
        a(chat, "$messages").add(of("EID", eid, "$author", q.user, "created", Seed.date(Store.now()), "body", s(body, "text")));
        chat.addProperty("lastUpdated", Seed.date(Store.now()));
        return of("EID", eid, "status", "created", "data", of("conversation", of("EID", id(chat), "type", "conversation")));
    }

    private void pollsEventsTasks(Http.Router r) {
        r.on("POST", "networks/{n}/polls", q -> {
            JsonObject net = net(q), body = q.json(), to = body.getAsJsonObject("recipient");
            if (!b(o(net, "features"), "polls")) throw forbidden("polls are off");
            String t = s(to, "type"), eid = s(to, "EID");
            String perms = "group".equals(t) ? st.groupPermissions(st.group(q.p(0), eid, q.user), q.user) : st.permissions(net, q.user);
            boolean toAllGroups = "group".equals(t) && st.permissions(net, q.user).contains("post_polls_to_all_groups");
            if (!perms.contains("group".equals(t) ? "post_poll" : "post_polls_to_network") && !toAllGroups) throw forbidden("post_poll");
            JsonObject m = st.newMessage(q.p(0), "poll", q.user);
            m.add("$to", of("EID", eid, "type", t));
            pollContent(m, body);
            toggle(m, "$subs", q.user, true);
            st.timelineEvent(m, "create");
            return ok(id(m), "created");
        });
        r.on("PUT", "networks/{n}/polls/{p}", q -> {
            JsonObject m = poll(q);
            if (!q.user.equals(s(m, "$author"))) throw forbidden("edit");
            JsonObject old = Store.publicCopy(m);
            old.addProperty("$t", m.has("$editedAt") ? m.get("$editedAt").getAsLong() : time(m));
            a(m, "$history").add(old);
            pollContent(m, q.json());
            m.addProperty("$editedAt", Store.now());
            m.addProperty("edited", Seed.date(Store.now()));
            st.timelineEvent(m, "update");
            return ok(id(m), "updated");
        });
        r.on("GET", "networks/{n}/polls/{p}", q -> st.render(poll(q), q.user, 1));
        r.on("POST", "networks/{n}/polls/{p}/end", q -> pollFlag(q, "ended", true));
        r.on("POST", "networks/{n}/polls/{p}/lock", q -> pollFlag(q, "locked", true));
        r.on("DELETE", "networks/{n}/polls/{p}/lock", q -> pollFlag(q, "locked", false));
        r.on("POST", "networks/{n}/polls/{p}/answers/{a}/vote", q -> {
            JsonObject m = poll(q);
            if (b(m, "ended") || b(m, "locked")) throw forbidden("the poll is closed");
            boolean known = false;
            for (JsonElement e : m.getAsJsonArray("answers")) known |= q.p(2).equals(s(e.getAsJsonObject(), "EID"));
            if (!known) throw Http.notFound("answer " + q.p(2));
            o(m, "$votes").addProperty(q.user, q.p(2));
            st.timelineEvent(m, "update");
            return null;
        });
        r.on("DELETE", "networks/{n}/polls/{p}/vote", q -> {
            JsonObject m = poll(q);
            if (b(m, "ended") || b(m, "locked")) throw forbidden("the poll is closed");
            if (o(m, "$votes").remove(q.user) != null) st.timelineEvent(m, "update");
            return null;
        });
        r.on("PUT", "networks/{n}/events/{m}/rsvp", q -> {
            JsonObject m = event(q);
            String status = q.q("status");
            if (!Set.of("yes", "no", "maybe", "unspecified").contains(status)) throw Http.bad("status");
            if (b(m.getAsJsonObject("event"), "canceled")) throw forbidden("the event is canceled");
            if (status.equals("unspecified")) o(m, "$rsvp").remove(q.user); else o(m, "$rsvp").addProperty(q.user, status);
            st.timelineEvent(m, "rsvp");
            return null;
        });
        r.on("POST", "networks/{n}/events/{m}/cancel", q -> cancel(q, true));
        r.on("POST", "networks/{n}/events/{m}/reinstate", q -> cancel(q, false));
        r.on("GET", "networks/{n}/tasks", q -> {
            net(q);
            List<JsonObject> all = visible(q.p(0), q.user, m -> "task".equals(s(m, "messageType"))
                && (has(m, "$assignees", q.user) || q.user.equals(s(m, "$author"))));
            return collection("messages", all.stream().map(m -> st.render(m, q.user, 1)).collect(Collectors.toList()), all.size());
        });
        r.on("POST", "networks/{n}/tasks/{m}/completed", q -> task(q, true));
        r.on("DELETE", "networks/{n}/tasks/{m}/completed", q -> task(q, false));
    }

    private void pollContent(JsonObject m, JsonObject body) {
        String title = s(body, "title");
        JsonArray in = body.getAsJsonArray("answers");
        if (title == null || title.isBlank() || in == null || in.size() < 2) throw Http.bad("a poll needs a title and two answers");
        m.addProperty("title", title);
        m.addProperty("body", s(body, "body") == null ? "" : s(body, "body"));
        JsonArray answers = new JsonArray();
        List<String> kept = new ArrayList<>();
        for (JsonElement e : in) {
            String eid = s(e.getAsJsonObject(), "EID");
            if (eid == null) eid = st.newId("a");
            kept.add(eid);
            answers.add(of("EID", eid, "title", s(e.getAsJsonObject(), "title")));
        }
        m.add("answers", answers);
        o(m, "$votes").entrySet().removeIf(v -> !kept.contains(v.getValue().getAsString()));
    }

    private JsonObject poll(Http.Req q) {
        JsonObject m = msg(q);
        if (!"poll".equals(s(m, "messageType"))) throw Http.notFound("poll " + q.p(1));
        return m;
    }

    private Object pollFlag(Http.Req q, String field, boolean value) {
        JsonObject m = poll(q);
        if (!q.user.equals(s(m, "$author")) && !st.isAdmin(q.p(0), q.user)) throw forbidden(field);
        m.addProperty(field, value);
        st.timelineEvent(m, "update");
        return null;
    }

    private JsonObject event(Http.Req q) {
        JsonObject m = msg(q);
        if (!"event".equals(s(m, "messageType"))) throw Http.notFound("event " + q.p(1));
        return m;
    }

    private Object cancel(Http.Req q, boolean canceled) {
        JsonObject m = event(q);
        if (!q.user.equals(s(m, "$author")) && !st.isAdmin(q.p(0), q.user)) throw forbidden("cancel");
        m.getAsJsonObject("event").addProperty("canceled", canceled);
        st.timelineEvent(m, "update");
        return null;
    }

    private Object task(Http.Req q, boolean done) {
        JsonObject m = msg(q);
        if (!"task".equals(s(m, "messageType")) || !has(m, "$assignees", q.user)) throw forbidden("change_task_status");
        JsonObject c = o(m, "$completed");
        // An individual task is done per assignee; a shared one has one status, so reopening it clears every completion.
        boolean individual = "individual".equals(s(m, "taskType"));
        if (done ? c.has(q.user) : individual ? !c.has(q.user) : c.size() == 0) return null;
        if (done) c.addProperty(q.user, Seed.zoned(Store.now())); else if (individual) c.remove(q.user); else m.add("$completed", new JsonObject());
        st.taskEvent(m, done ? "completed" : "ongoing", done ? q.user : null);
        return null;
    }

    private void files(Http.Router r) {
        r.on("POST", "networks/{n}/files", q -> {
            net(q);
            Http.Part file = q.parts.stream().filter(p -> p.filename() != null).findFirst().orElseThrow(() -> Http.bad("file part missing"));
            String kind = q.parts.stream().filter(p -> "type".equals(p.name())).map(p -> new String(p.data(), java.nio.charset.StandardCharsets.UTF_8))
                .findFirst().orElse("file");
            if (!Set.of("image", "file", "video", "icon", "avatar", "news_header_background").contains(kind)) throw Http.bad("upload type " + kind);
            String name = file.filename().isEmpty() ? "upload" : file.filename();
            String mime = file.mime() != null ? file.mime() : java.net.URLConnection.guessContentTypeFromName(name);
            JsonObject m = st.newMessage(q.p(0), "file", q.user);
            int dot = name.lastIndexOf('.');
            m.add("file", of("filename", name, "extension", dot < 0 ? "" : name.substring(dot + 1), "mimeType", mime == null ? "application/octet-stream" : mime));
            m.addProperty("$uploadType", kind);
            st.blobs.put(id(m), file.data());
            st.fileInfo(m);
            return ok(id(m), "processed");
        });
        r.on("GET", "networks/{n}/files", q -> {
            net(q);
            Long after = q.q("uploaded_after") == null ? null : Seed.parse(q.q("uploaded_after"));
            return fileList(q, visible(q.p(0), q.user, m -> isDoc(m) && (after == null || time(m) > after)));
        });
        r.on("GET", "networks/{n}/files/recent", q -> {
            net(q);
            String text = q.q("q");
            return fileList(q, visible(q.p(0), q.user, m -> isDoc(m) && m.has("$folder") && matches(fileName(m), text)));
        });
        r.on("GET", "networks/{n}/folders/{f}/files", q -> {
            net(q);
            JsonObject folder = st.message(q.p(0), q.p(1), q.user);
            if (!"inode/directory".equals(s(folder.getAsJsonObject("file"), "mimeType"))) throw Http.notFound("folder " + q.p(1));
            boolean recursive = Boolean.parseBoolean(q.q("recursive"));
            String text = q.q("q");
            List<JsonObject> all = visible(q.p(0), q.user, m -> "file".equals(s(m, "messageType")) && inFolder(m, q.p(1), recursive)
                && matches(fileName(m), text));
            all.sort(Comparator.comparing((JsonObject m) -> !"inode/directory".equals(s(m.getAsJsonObject("file"), "mimeType")))
                .thenComparing(m -> fileName(m).toLowerCase()));
            return fileList(q, all);
        });
    }

    private static String fileName(JsonObject m) {
        return s(m.getAsJsonObject("file"), "filename");
    }

    private static boolean isDoc(JsonObject m) {
        return "file".equals(s(m, "messageType")) && !"inode/directory".equals(s(m.getAsJsonObject("file"), "mimeType"));
    }

    private boolean inFolder(JsonObject m, String folder, boolean recursive) {
        String p = s(m, "$folder");
        if (folder.equals(p)) return true;
        return recursive && p != null && st.messages.containsKey(p) && inFolder(st.messages.get(p), folder, true);
    }

    private JsonObject fileList(Http.Req q, List<JsonObject> all) {
        List<JsonObject> p = page(all, q.qi("offset", 0), q.qi("limit", 30));
        return collection("messages", p.stream().map(m -> st.render(m, q.user, 0)).collect(Collectors.toList()), all.size());
    }

    private void usersAndGroups(Http.Router r) {
        r.on("GET", "networks/{n}/users", q -> {
            net(q);
            List<String> eids = st.members(q.p(0));
            if (q.q("eid") != null) eids.retainAll(List.of(q.q("eid").split(",")));
            if (q.q("group") != null) { // one group, or several separated by commas: their members together
                Set<String> in = new java.util.HashSet<>();
                for (String g : q.q("group").split(",")) in.addAll(o(st.group(q.p(0), g, q.user), "$members").keySet());
                eids.retainAll(in);
            }
            if (q.q("role") != null) eids.removeIf(u -> !q.q("role").equals(role(st.networks.get(q.p(0)), u)));
            return users(byName(eids, q.q("q")), q);
        });
        r.on("GET", "networks/{n}/users/{u}", q -> {
            net(q);
            st.user(q.p(0), q.p(1));
            return st.renderUser(q.p(1));
        });
        r.on("POST", "networks/{n}/users/{u}", q -> {
            net(q);
            if (!q.p(1).equals(q.user)) throw forbidden("profile of another user");
            JsonObject u = st.users.get(q.user), body = q.json();
            for (String k : List.of("address", "birthday", "emailAddresses", "fullName", "jobTitle", "languages", "name",
                "preferredLanguage", "primaryEmail", "telephoneNumbers")) if (body.has(k)) u.add(k, body.get(k));
            image(q, body, "avatar", u, "avatarThumbnailUrl");
            image(q, body, "headerBackground", u, "headerBackgroundUrl");
            return ok(q.user, "updated");
        });
        r.on("GET", "networks/{n}/groups/{g}/users", q -> {
            net(q);
            JsonObject g = st.group(q.p(0), q.p(1), q.user);
            return users(byName(o(g, "$members").keySet(), q.q("q")), q);
        });
        r.on("GET", "networks/{n}/users/{u}/memberships", q -> {
            net(q);
            st.user(q.p(0), q.p(1));
            List<JsonObject> gs = st.groups.values().stream().filter(g -> q.p(0).equals(s(g, "$net")) && role(g, q.p(1)) != null
                && st.canSeeGroup(g, q.user)).collect(Collectors.toList());
            return groups(gs, q, 0, Integer.MAX_VALUE);
        });
        r.on("GET", "networks/{n}/groups", q -> {
            net(q);
            List<JsonObject> all = st.findGroups(q.p(0), q.user, q.q("type"), q.q("scope"), q.q("parent"), q.q("q"));
            return groups(all, q, q.qi("offset", 0), q.qi("limit", 20));
        });
        r.on("GET", "networks/{n}/groups/{g}", q -> {
            net(q);
            return st.renderGroup(st.group(q.p(0), q.p(1), q.user), q.user, true);
        });
        r.on("POST", "networks/{n}/groups/{g}/members", q -> {
            net(q);
            JsonObject g = st.group(q.p(0), q.p(1), q.user);
            String perms = st.groupPermissions(g, q.user);
            if (role(g, q.user) != null) throw new Http.Fail(409, "ALREADY_MEMBER", "already a member");
            if (perms.contains("join")) {
                o(g, "$members").addProperty(q.user, "member");
                return ok(q.p(1), "joined");
            }
            if (perms.contains("request_membership")) {
                toggle(g, "$pending", q.user, true);
                return ok(q.p(1), "pending");
            }
            throw forbidden("join");
        });
        r.on("DELETE", "networks/{n}/groups/{g}/members", q -> {
            net(q);
            JsonObject g = st.group(q.p(0), q.p(1), q.user);
            if (!st.groupPermissions(g, q.user).contains("leave")) throw forbidden("leave");
            o(g, "$members").remove(q.user);
            toggle(g, "$notify", q.user, false);
            return null;
        });
        r.on("POST", "networks/{n}/groups/{g}/notifications", q -> notify(q, true));
        r.on("DELETE", "networks/{n}/groups/{g}/notifications", q -> notify(q, false));
        r.on("POST", "networks/{n}/groups/notifications", q -> notifyAll(q, true));
        r.on("DELETE", "networks/{n}/groups/notifications", q -> notifyAll(q, false));
    }

    private void image(Http.Req q, JsonObject body, String key, JsonObject target, String field) {
        if (!body.has(key) || body.get(key).isJsonNull()) return;
        JsonObject f = st.message(q.p(0), s(body.getAsJsonObject(key), "EID"), q.user);
        if (!"file".equals(s(f, "messageType"))) throw Http.bad(key + " is no upload");
        target.addProperty(field, s(f.getAsJsonObject("file"), "fileUrl"));
    }

    private JsonObject groups(List<JsonObject> all, Http.Req q, int offset, int limit) {
        JsonObject res = collection("groups", page(all, offset, limit).stream().map(g -> st.renderGroup(g, q.user, true))
            .collect(Collectors.toList()), all.size());
        JsonObject kids = new JsonObject();
        for (JsonObject g : all) {
            long n = st.groups.values().stream().filter(c -> id(g).equals(s(c, "$parent"))).count();
            if (n > 0) kids.addProperty(id(g), n);
        }
        res.getAsJsonObject("_meta").add("numChildren", kids);
        return res;
    }

    private Object notify(Http.Req q, boolean on) {
        net(q);
        JsonObject g = st.group(q.p(0), q.p(1), q.user);
        if (role(g, q.user) == null) throw forbidden("only members get notifications");
        toggle(g, "$notify", q.user, on);
        return null;
    }

    private Object notifyAll(Http.Req q, boolean on) {
        net(q);
        String type = q.q("type");
        if (type == null) throw Http.bad("type missing");
        for (JsonObject g : st.findGroups(q.p(0), q.user, type, "my_groups", null, null)) toggle(g, "$notify", q.user, on);
        return null;
    }

    private void settings(Http.Router r) {
        r.on("GET", "networks/{n}/users/{u}/settings", q -> {
            self(q);
            return st.settings.computeIfAbsent(q.user, k -> of("notifications", new JsonObject(), "privacy", of("PRIMARY_EMAIL", "NETWORK")));
        });
        r.on("PUT", "networks/{n}/users/{u}/settings", q -> {
            self(q);
            JsonObject cur = st.settings.computeIfAbsent(q.user, k -> of("notifications", new JsonObject(), "privacy", of("PRIMARY_EMAIL", "NETWORK")));
            for (Map.Entry<String, JsonElement> e : q.json().entrySet()) {
                if (e.getValue().isJsonObject()) e.getValue().getAsJsonObject().entrySet().forEach(x -> o(cur, e.getKey()).add(x.getKey(), x.getValue()));
            }
            return ok(q.user, "updated");
        });
        r.on("GET", "devices/{d}", q -> {
            JsonObject d = st.devices.get(q.p(0));
            if (d == null || !q.user.equals(s(d, "$user"))) throw Http.notFound("device " + q.p(0));
            return Store.publicCopy(d);
        });
        r.on("PUT", "devices/{d}", q -> {
            JsonObject d = q.json(); // a phone's channel moves to whoever signs in on it
            if (!q.p(0).equals(s(d, "deviceId"))) throw Http.bad("deviceId differs from the path");
            d.addProperty("$user", q.user);
            st.devices.put(q.p(0), d);
            return null;
        });
        r.on("GET", "networks/{n}/users/{u}/presence", q -> {
            net(q);
            st.user(q.p(0), q.p(1));
            JsonObject p = st.presence.get(q.p(1));
            return p != null ? p : of("status", "offline");
        });
        r.on("GET", "networks/{n}/users/{u}/dnd", q -> {
            net(q);
            st.user(q.p(0), q.p(1));
            return st.dndOf(q.p(1));
        });
        r.on("PUT", "networks/{n}/users/{u}/dnd", q -> {
            self(q);
            JsonObject d = st.dndOf(q.user);
            d.addProperty("dndEnabled", b(q.json(), "dndEnabled"));
            st.emit("dnd:" + q.p(0), "user", q.user, "enabled", b(d, "dndEnabled"));
            return d;
        });
        r.on("PUT", "networks/{n}/users/{u}/dnd/schedule", q -> {
            self(q);
            JsonObject d = st.dndOf(q.user), body = q.json();
            for (String k : List.of("scheduleEnabled", "start", "end")) if (body.has(k)) d.add(k, body.get(k));
            java.time.LocalTime.parse(s(d, "start"));
            java.time.LocalTime.parse(s(d, "end"));
            return d;
        });
        r.on("GET", "networks/{n}/settings/event_reminders", q -> reminderSettings(q));
        r.on("PUT", "networks/{n}/settings/event_reminders", q -> {
            JsonObject net = net(q);
            JsonArray mins = new JsonArray(), out = new JsonArray();
            for (JsonElement e : q.json().getAsJsonArray("reminders")) {
                int v = e.getAsJsonObject().get("minutesBefore").getAsInt();
                if (!a(net, "$eventReminderOptions").contains(new JsonPrimitive(v))) throw Http.bad("no reminder option " + v);
                mins.add(v);
                out.add(of("minutesBefore", v));
            }
            st.reminderDefaults.put(q.user, mins);
            return of("reminders", out);
        });
    }

    private void self(Http.Req q) {
        net(q);
        if (!q.p(1).equals(q.user)) throw forbidden("settings of another user");
    }

    private JsonObject reminderSettings(Http.Req q) {
        JsonArray mine = st.reminderDefaults.getOrDefault(q.user, new JsonArray()), out = new JsonArray();
        for (JsonElement e : a(net(q), "$eventReminderOptions")) out.add(of("minutesBefore", e.getAsInt(), "isDefault", mine.contains(e)));
        return of("data", out);
    }

    private void misc(Http.Router r) {
        r.on("GET", "networks/{n}/featured", q -> featured(q, null));
        r.on("GET", "networks/{n}/groups/{g}/featured", q -> {
            net(q);
            st.group(q.p(0), q.p(1), q.user);
            return featured(q, q.p(1));
        });
        r.on("GET", "networks/{n}/menu", q -> {
            net(q);
            return of("collection", st.menus.getOrDefault(q.p(0), new JsonArray()));
        });
        r.on("GET", "networks/{n}/apps/{a}", q -> {
            net(q);
            JsonObject app = st.apps.get(q.p(1));
            if (app == null || !q.p(0).equals(s(app, "$net"))) throw Http.notFound("app " + q.p(1));
            return Store.publicCopy(app);
        });
        r.on("GET", "networks/{n}/announcements", q -> {
            net(q);
            List<JsonObject> all = st.announcements.values().stream().filter(x -> q.p(0).equals(s(x, "$net")) && !has(x, "$readBy", q.user))
                .sorted(Comparator.comparing((JsonObject x) -> Seed.parse(s(x, "created"))).reversed()).collect(Collectors.toList());
            List<JsonObject> p = page(all, q.qi("offset", 0), q.qi("limit", 20)).stream().map(Store::publicCopy).collect(Collectors.toList());
            return collection("announcements", p, all.size());
        });
        r.on("POST", "networks/{n}/announcements/{a}/read", q -> {
            net(q);
            JsonObject x = st.announcements.get(q.p(1));
            if (x == null || !q.p(0).equals(s(x, "$net"))) throw Http.notFound("announcement " + q.p(1));
            toggle(x, "$readBy", q.user, true);
            return null;
        });
        r.on("GET", "networks/{n}/alerts", q -> {
            net(q);
            Long before = q.q("created_before") == null ? null : Seed.parse(q.q("created_before"));
            JsonArray out = new JsonArray();
            st.alerts.stream().filter(x -> q.p(0).equals(s(x, "$net")) && q.user.equals(s(x, "$to"))
                    && (before == null || Seed.parse(s(x, "created")) < before))
                .sorted(Comparator.comparing((JsonObject x) -> Seed.parse(s(x, "created"))).reversed())
                .limit(q.qi("limit", 20)).forEach(x -> out.add(alert(x, q.user)));
            return out;
        });
        r.on("GET", "networks/{n}/search", new Search(st)::search);
        r.on("GET", "networks/{n}/search/suggestions", new Search(st)::suggestions);
    }

    private JsonObject alert(JsonObject x, String user) {
        JsonObject o = Store.publicCopy(x);
        o.addProperty("type", "alert");
        String author = s(x, "$author");
        JsonObject emb = new JsonObject();
        if (author != null) {
            o.add("author", st.renderUser(author));
            JsonArray orig = new JsonArray();
            orig.add(st.renderUser(author));
            emb.add("originators", orig);
        }
        JsonObject m = st.messages.get(s(x, "$message"));
        if (m != null && st.canSee(m, user)) emb.add("message", st.render(m, user, 0));
        JsonObject comment = st.messages.get(s(x, "$comment"));
        if (comment != null && st.canSee(comment, user)) o.add("comment", st.render(comment, user, 0));
        o.add("_embedded", emb);
        o.addProperty("numOriginators", author == null ? 0 : 1);
        o.addProperty("numCoalesced", 1);
        return o;
    }

    private JsonObject featured(Http.Req q, String group) {
        net(q);
        JsonArray links = new JsonArray();
        for (JsonObject f : st.featured) {
            if (!q.p(0).equals(s(f, "$net")) || (group == null ? f.has("$group") : !group.equals(s(f, "$group")))) continue;
            JsonObject l = Store.publicCopy(f);
            String file = s(f, "$file");
            if (file != null) {
                JsonObject fm = st.messages.get(file);
                st.fileInfo(fm);
                JsonObject fi = fm.getAsJsonObject("file");
                l.add("fileInfo", of("EID", file, "originalName", s(fi, "filename"), "mimeType", s(fi, "mimeType"), "url", s(fi, "fileUrl")));
            }
            links.add(l);
        }
        return of("links", links);
    }

    private JsonObject chat(String n, String c, String user) {
        JsonObject chat = st.chats.get(c);
        if (chat == null || !n.equals(s(chat, "$net")) || !has(chat, "$participants", user)) throw Http.notFound("conversation " + c);
        return chat;
    }

    private void chats(Http.Router r) {
        r.on("GET", "networks/{n}/conversations/{c}", q -> {
            net(q);
            JsonObject c = chat(q.p(0), q.p(1), q.user), o = Store.publicCopy(c);
            List<String> people = strings(c, "$participants");
            o.addProperty("numParticipants", people.size());
            int unread = 0;
            for (JsonElement m : a(c, "$messages")) if (!has(m.getAsJsonObject(), "$readBy", q.user) && !q.user.equals(s(m.getAsJsonObject(), "$author"))) unread++;
            o.addProperty("numUnreadMessages", unread);
            if (!o.has("lastUpdated")) o.addProperty("lastUpdated", s(c, "started"));
            if (!o.has("iconThumbnailUrl")) o.addProperty("iconThumbnailUrl", "");
            JsonArray ps = new JsonArray();
            people.forEach(u -> ps.add(st.renderUser(u)));
            o.add("_embedded", of("participants", ps));
            return o;
        });
        r.on("POST", "networks/{n}/conversations/{c}/title", q -> {
            net(q);
            String title = s(q.json(), "title");
            if (title == null || title.isBlank()) throw Http.bad("title missing");
            chat(q.p(0), q.p(1), q.user).addProperty("title", title);
            return null;
        });
        r.on("POST", "networks/{n}/conversations/{c}/icon", q -> {
            net(q);
            image(q, q.json(), "icon", chat(q.p(0), q.p(1), q.user), "iconThumbnailUrl");
            return null;
        });
        r.on("GET", "networks/{n}/conversations/{c}/participants/eids", q -> {
            net(q);
            JsonArray out = new JsonArray();
            strings(chat(q.p(0), q.p(1), q.user), "$participants").forEach(u -> out.add(of("EID", u, "type", "user")));
            return of("eids", out);
        });
        r.on("GET", "networks/{n}/conversations/{c}/participants", q -> {
            net(q);
            return users(byName(strings(chat(q.p(0), q.p(1), q.user), "$participants"), q.q("q")), q);
        });
        r.on("POST", "networks/{n}/conversations/{c}/participants", q -> {
            net(q);
            JsonObject c = chat(q.p(0), q.p(1), q.user);
            if ("one-on-one".equals(s(c, "conversationType"))) throw forbidden("a one-on-one chat keeps its two participants");
            for (JsonElement e : q.json().getAsJsonArray("participants")) {
                String u = s(e.getAsJsonObject(), "EID");
                st.user(q.p(0), u);
                toggle(c, "$participants", u, true);
            }
            return null;
        });
    }

    private void groupTypesAndPictures(Http.Router r) {
        r.on("GET", "networks/{n}/group_types", q -> {
            JsonArray types = net(q).getAsJsonArray("$groupTypes");
            return types == null ? new JsonArray() : types;
        });
        r.on("DELETE", "networks/{n}/users/{u}/avatar", q -> {
            net(q);
            if (!q.p(1).equals(q.user)) throw forbidden("avatar of another user");
            st.users.get(q.user).remove("avatarThumbnailUrl");
            return null;
        });
    }
}
