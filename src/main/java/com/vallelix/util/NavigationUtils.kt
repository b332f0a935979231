package com.vallelix.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.vallelix.ui.activities.SelectNetworkActivity
import java.net.URISyntaxException

object NavigationUtils {
    private const val TAG = "NavigationUtils"

    /**
     * Opens an installed app by its intent or deep-link URI, passing data as the "data" extra. If
     * no app handles it, the fallback URL is opened in the browser. False when neither could start.
     */
    @JvmStatic
    fun launchAndroidApp(activity: Activity, uri: String?, fallbackUrl: String?, data: String?): Boolean {
        if (!uri.isNullOrBlank()) {
            try {
                val intent = if (uri.startsWith("intent:")) {
                    Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                }
                data?.let { intent.putExtra("data", it) }
                activity.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                Logger.debug(TAG, "No app for $uri")
            } catch (e: URISyntaxException) {
                Logger.reportWarning(TAG, "Invalid app uri", e)
            }
        }
        return !fallbackUrl.isNullOrBlank() && launchExternalUri(activity, UrlUtils.addQueryParam(fallbackUrl, "data", data))
    }

    /** An external web app opens in the browser. */
    @JvmStatic
    fun loadExternalWebApp(activity: Activity, appId: String, appName: String, url: String, networkEid: String) {
        Logger.debug(TAG, "Opening web app $appName ($appId) of network $networkEid")
        launchExternalUri(activity, url)
    }

    @JvmStatic
    fun launchExternalUri(context: Context, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            Logger.reportWarning(TAG, "No activity for $url", e)
            false
        }
    }

    /** The network list, which goes on to the main screen when a network is already chosen. */
    @JvmStatic
    fun openSelectNetworkOrMainActivity(activity: Activity) {
        activity.startActivity(SelectNetworkActivity.getStartIntent(activity, enableAutoRedirect = true))
        activity.finish()
    }
}
