/*
 * Exposes app settings to JavaScript as module constants: the API base URL, three network theme
 * colors as CSS hex strings, the account and profile identifiers, and the push channel ID.
 * getConstants gathers them from the injected Environment, preferences, shared storage, database
 * handler and UAirship, plus the NetworkColors singleton. Values that may be absent are handled
 * key by key, so JavaScript must expect some keys to be missing.
 */
package com.vallelix.controller.reactnative

import android.content.SharedPreferences
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.module.annotations.ReactModule
import com.vallelix.Environment
import com.vallelix.VallelixApplication
import com.vallelix.storage.IDBHandler
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColors
import com.vallelix.util.SharedStorageUtils
import com.urbanairship.UAirship
import javax.inject.Inject

@ReactModule(name = "SAContext")
class ReactVallelixContext(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    @Inject
    lateinit var environment: Environment

    @Inject
    lateinit var preferences: SharedPreferences

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var dbHandler: IDBHandler

    @Inject
    lateinit var uAirship: UAirship

    init {
        // Fills the lateinit fields. getConstants reads them, so this must run first.
        VallelixApplication.appComponent.inject(this)
    }

    /**
     * Builds the constants exposed to the JavaScript side.
     */
    override fun getConstants(): MutableMap<String, Any> {
        val appContextMap = HashMap<String, Any>()

        val networkColors = NetworkColors.getInstance()

        appContextMap[API_BASE_URL_KEY] = environment.apiBaseUrl
        appContextMap[LINK_COLOR_KEY] = colorIntToCssString(networkColors.networkLinkColor)
        appContextMap[TOOLBAR_BG_COLOR_KEY] = colorIntToCssString(networkColors.toolbarBgColor)
        appContextMap[TOOLBAR_FG_COLOR_KEY] = colorIntToCssString(networkColors.toolbarFgColor)

        // Falls back to an empty string, so this key is always present, unlike the identifiers
        // below.
        val globalUserEid = preferences.getString("GLOBAL_USER_EID", "") ?: ""
        appContextMap[USER_ACCOUNT_EID_KEY] = globalUserEid

        // The let block returns Unit after storing, so the warning is logged only when the value
        // is null. In that case the key is left out.
        sharedStorageUtils.networkEid?.let {
            appContextMap[NETWORK_EID_KEY] = it
        } ?: Logger.reportWarning(TAG, "networkEid is missing")

        dbHandler.activeProfileUser?.eid?.let {
            appContextMap[USER_PROFILE_EID_KEY] = it
        } ?: Logger.reportWarning(TAG, "activeProfileUser is missing")

        // Left out without a warning when the push manager reports no channel ID.
        uAirship.pushManager.channelId?.let {
            appContextMap[URBAN_AIRSHIP_CHANNEL_ID_KEY] = it
        }

        return appContextMap
    }

    /**
     * Converts an Android ARGB color [Int] to a CSS hex string (#rrggbb), dropping the alpha.
     */
    private fun colorIntToCssString(color: Int): String {
        // Masks off alpha, then pads the hex to six places with zeros. For example, 0xFF0000FF
        // gives "ff", which formats to "#    ff" and becomes "#0000ff".
        return String.format("#%6s", Integer.toHexString(color and 0xffffff)).replace(' ', '0')
    }

    override fun getName(): String = "SAContext"

    companion object {
        private const val API_BASE_URL_KEY = "API_BASE_URL"
        private const val LINK_COLOR_KEY = "LINK_COLOR"
        private const val TOOLBAR_BG_COLOR_KEY = "TOOLBAR_BG_COLOR"
        private const val TOOLBAR_FG_COLOR_KEY = "TOOLBAR_FG_COLOR"
        private const val URBAN_AIRSHIP_CHANNEL_ID_KEY = "URBAN_AIRSHIP_CHANNEL_ID"
        private const val USER_ACCOUNT_EID_KEY = "USER_ACCOUNT_EID"
        private const val USER_PROFILE_EID_KEY = "USER_PROFILE_EID"
        private const val NETWORK_EID_KEY = "NETWORK_EID"

        @JvmField
        val TAG: String = ReactVallelixContext::class.java.simpleName
    }
}
