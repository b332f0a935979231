package com.vallelix.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The session state kept in the app's shared preferences: the tokens (encrypted with
 * KeyStoreUtil where the Android key store exists), the account and active network, and what the
 * login and terms screens need.
 */
@Singleton
public class SharedStorageUtils {
    private static final String TAG = "SharedStorageUtils";
    private static final String KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String KEY_ACCESS_TOKEN_EXPIRY = "ACCESS_TOKEN_EXPIRY";
    private static final String KEY_REFRESH_TOKEN = "REFRESH_TOKEN";
    /** Also read by the React Native context. */
    private static final String KEY_ACCOUNT_ID = "GLOBAL_USER_EID";
    private static final String KEY_USER_EID = "USER_EID";
    private static final String KEY_NETWORK_EID = "NETWORK_EID";
    private static final String KEY_NETWORK_COUNT = "NETWORK_COUNT";
    private static final String KEY_TERMS_PENDING = "has_pending_terms";
    private static final String KEY_PRIVACY_STATEMENT_VERSION = "ACCEPTED_PRIVACY_STATEMENT_VERSION";
    private static final String KEY_LOGIN_USERNAMES = "LOGIN_USERNAMES";
    private static final String ENCRYPTED_PREFIX = "enc:";
    /** An access token this close to its expiry counts as expired. */
    private static final long EXPIRY_MARGIN_MILLIS = 60_000L;

    private final Context context;
    private final SharedPreferences preferences;
    private KeyStoreUtil keyStoreUtil;
    private boolean keyStoreUnavailable;

    @Inject
    public SharedStorageUtils(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    public String getNetworkEid() {
        return preferences.getString(KEY_NETWORK_EID, null);
    }

    public void storeNetworkEid(String networkEid) {
        preferences.edit().putString(KEY_NETWORK_EID, networkEid).apply();
    }

    public void clearNetworkEid() {
        preferences.edit().remove(KEY_NETWORK_EID).apply();
    }

    /** expiresIn: the access token's lifetime in seconds. */
    public synchronized void storeTokens(String accessToken, String refreshToken, long expiresIn) {
        preferences.edit()
                .putString(KEY_ACCESS_TOKEN, encrypt(accessToken))
                .putString(KEY_REFRESH_TOKEN, encrypt(refreshToken))
                .putLong(KEY_ACCESS_TOKEN_EXPIRY, System.currentTimeMillis() + expiresIn * 1000L)
                .apply();
    }

    public synchronized void clearTokens() {
        preferences.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).remove(KEY_ACCESS_TOKEN_EXPIRY).apply();
    }

    public String getAccessToken() {
        return decrypt(preferences.getString(KEY_ACCESS_TOKEN, null));
    }

    /** The access token while it has not expired, else null. */
    public String getValidAccessToken() {
        long expiry = preferences.getLong(KEY_ACCESS_TOKEN_EXPIRY, 0L);
        return System.currentTimeMillis() + EXPIRY_MARGIN_MILLIS < expiry ? getAccessToken() : null;
    }

    public String getRefreshToken() {
        return decrypt(preferences.getString(KEY_REFRESH_TOKEN, null));
    }

    /** Whether a session exists that new access tokens can be had for. */
    public boolean isRefreshTokenValid() {
        String refreshToken = getRefreshToken();
        return refreshToken != null && !refreshToken.isEmpty();
    }

    /** The user's account across networks (the tasks channel is per account). */
    public String getAccountId() {
        return preferences.getString(KEY_ACCOUNT_ID, null);
    }

    public void storeAccountId(String accountId) {
        preferences.edit().putString(KEY_ACCOUNT_ID, accountId).apply();
    }

    /** The signed-in user, whose profile is the active one in each network. */
    public String getUserEid() {
        return preferences.getString(KEY_USER_EID, null);
    }

    public void storeUserEid(String userEid) {
        preferences.edit().putString(KEY_USER_EID, userEid).apply();
    }

    public int getNetworkCount() {
        return preferences.getInt(KEY_NETWORK_COUNT, 0);
    }

    public void storeNetworkCount(int networkCount) {
        preferences.edit().putInt(KEY_NETWORK_COUNT, networkCount).apply();
    }

    /** The user names logged in with on this device, sorted. */
    public List<CharSequence> getUsernamesForLoginAutocomplete() {
        return new ArrayList<>(new TreeSet<>(preferences.getStringSet(KEY_LOGIN_USERNAMES, new TreeSet<>())));
    }

    public void addUsernameForLoginAutocomplete(String username) {
        Set<String> usernames = new TreeSet<>(preferences.getStringSet(KEY_LOGIN_USERNAMES, new TreeSet<>()));
        usernames.add(username);
        preferences.edit().putStringSet(KEY_LOGIN_USERNAMES, usernames).apply();
    }

    /** Whether the network's terms still wait for the user's acceptance. */
    public boolean isTermsPending() {
        return preferences.getBoolean(KEY_TERMS_PENDING, false);
    }

    public void setTermsPending(boolean termsPending) {
        preferences.edit().putBoolean(KEY_TERMS_PENDING, termsPending).apply();
    }

    /** The privacy statement version the user accepted on this device, or null. */
    public String getLocallyAcceptedPrivacyStatementVersion() {
        return preferences.getString(KEY_PRIVACY_STATEMENT_VERSION, null);
    }

    public void saveLocallyAcceptedPrivacyStatementVersion(String version) {
        preferences.edit().putString(KEY_PRIVACY_STATEMENT_VERSION, version).apply();
    }

    /**
     * Logout: forgets the account, network and consent state. Kept are the login user names and
     * the tokens, which AuthRepository.invalidateToken still revokes and then clears.
     */
    public void clearAllExceptNecessary() {
        preferences.edit()
                .remove(KEY_ACCOUNT_ID)
                .remove(KEY_USER_EID)
                .remove(KEY_NETWORK_EID)
                .remove(KEY_NETWORK_COUNT)
                .remove(KEY_TERMS_PENDING)
                .remove(KEY_PRIVACY_STATEMENT_VERSION)
                .apply();
    }

    private String encrypt(String value) {
        KeyStoreUtil util = keyStoreUtil();
        return value == null || util == null ? value : ENCRYPTED_PREFIX + util.encrypt(value);
    }

    private String decrypt(String stored) {
        if (stored == null || !stored.startsWith(ENCRYPTED_PREFIX)) {
            return stored;
        }
        KeyStoreUtil util = keyStoreUtil();
        try {
            return util == null ? null : util.decrypt(stored.substring(ENCRYPTED_PREFIX.length()));
        } catch (Exception e) {
            Logger.reportWarning(TAG, "Token could not be decrypted", e);
            return null;
        }
    }

    /** Null where the platform has no Android key store; tokens are then stored as they are. */
    private synchronized KeyStoreUtil keyStoreUtil() {
        if (keyStoreUtil == null && !keyStoreUnavailable) {
            try {
                keyStoreUtil = new KeyStoreUtil(context, preferences);
            } catch (Exception e) {
                keyStoreUnavailable = true;
                Logger.reportWarning(TAG, "No Android key store; tokens stay unencrypted", e);
            }
        }
        return keyStoreUtil;
    }
}
