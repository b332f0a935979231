package com.vallelix.stub.backend;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stands in for the sign-in server's token store: opaque access and refresh tokens, each bound to one user. */
final class Auth {
    record Grant(String user, long expires, String session) {}

    final long accessTtlSeconds = Long.getLong("backend.accessTtl", 3600);
    private final Map<String, Grant> access = new ConcurrentHashMap<>(), refresh = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Signs in: a new session; returns {access, refresh}. */
    String[] issue(String user) {
        return issue(user, token());
    }

    private String[] issue(String user, String session) {
        String a = token(), r = token();
        access.put(a, new Grant(user, System.currentTimeMillis() + accessTtlSeconds * 1000, session));
        refresh.put(r, new Grant(user, Long.MAX_VALUE, session));
        return new String[] {a, r};
    }

    /** The user of a valid access token, or null. */
    String user(String accessToken) {
        Grant g = accessToken == null ? null : access.get(accessToken);
        return g == null || g.expires < System.currentTimeMillis() ? null : g.user;
    }

    /** Trades a refresh token for a new pair of the same session; the refresh token is spent. Null when unknown or revoked. */
    String[] refresh(String refreshToken) {
        Grant g = refreshToken == null ? null : refresh.remove(refreshToken);
        return g == null ? null : issue(g.user, g.session);
    }

    /** Revokes the session of the given access or refresh token: all its tokens stop working. */
    boolean revoke(String token) {
        Grant g = token == null ? null : access.containsKey(token) ? access.get(token) : refresh.get(token);
        if (g == null) return false;
        access.values().removeIf(x -> x.session.equals(g.session));
        refresh.values().removeIf(x -> x.session.equals(g.session));
        return true;
    }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
