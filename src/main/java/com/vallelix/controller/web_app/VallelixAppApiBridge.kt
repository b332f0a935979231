package com.vallelix.controller.web_app

import android.app.Activity
import android.webkit.JavascriptInterface
import com.vallelix.ui.activities.SelectUsersActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JavaScript interface a web app sees under [NAME]. Calls arrive on a WebView thread, so screens are
 * started through the activity's UI thread.
 */
class VallelixAppApiBridge(private val activity: Activity, private val networkEid: String) {

    /** params is the JSON object the web app passes (excludedUserIds, selectedUserIds, selectMultiple, ...). */
    @JavascriptInterface
    fun selectUsers(params: String) {
        val intent = SelectUsersActivity.newIntent(activity, networkEid, JSONObject(params))
        activity.runOnUiThread { activity.startActivityForResult(intent, REQUEST_SELECT_USERS) }
    }

    companion object {
        const val NAME = "VallelixAppApi"
        const val REQUEST_SELECT_USERS = 4202

        @JvmStatic
        fun getStringListFromJsonArray(array: JSONArray): ArrayList<String> =
            (0 until array.length()).mapTo(ArrayList()) { array.getString(it) }
    }
}
