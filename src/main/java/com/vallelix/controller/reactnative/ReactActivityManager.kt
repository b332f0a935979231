package com.vallelix.controller.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.vallelix.ui.activities.SelectUsersActivity

/**
 * Lets the chat open native screens. JavaScript finds this module by this name, so it must match getName().
 */
@ReactModule(name = "SAActivityManager")
class ReactActivityManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /** Opens user selection; the activity answers the chat's host activity with REQUEST_SELECT_USERS. */
    @ReactMethod
    fun openSelectUsers(networkEid: String, params: ReadableMap) {
        val activity = currentActivity ?: return
        activity.startActivityForResult(SelectUsersActivity.newIntent(activity, networkEid, params), REQUEST_SELECT_USERS)
    }

    override fun getName(): String = "SAActivityManager"

    companion object {
        const val REQUEST_SELECT_USERS = 4201

        /** Null entries are skipped; a null array gives an empty list. */
        @JvmStatic
        fun readableArrayToStringList(array: ReadableArray?): ArrayList<String> {
            val list = ArrayList<String>()
            if (array != null) for (i in 0 until array.size()) array.getString(i)?.let(list::add)
            return list
        }
    }
}
