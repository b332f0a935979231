/*
 * A typed holder for the router fragment's single argument, which maps it to and from a Bundle
 * under the key appEid. fromBundle accepts only a bundle whose key is present and non-null, so
 * every instance it builds holds a real id.
 */
package com.vallelix.ui.activities.more.navigation.apps

import android.os.Bundle

data class ExternalAppRouterFragmentArgs(
    val appEid: String
) {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("appEid", this.appEid)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ExternalAppRouterFragmentArgs {
            // Setting the class loader lets the bundle unpack its contents with this app's
            // classes.
            bundle.classLoader = ExternalAppRouterFragmentArgs::class.java.classLoader
            val __appEid : String?
            if (bundle.containsKey("appEid")) {
                __appEid = bundle.getString("appEid")
                // A key that is present but holds null is rejected just like a missing key.
                if (__appEid == null) {
                    throw IllegalArgumentException("Argument \"appEid\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"appEid\" is missing and does not have an android:defaultValue")
            }
            return ExternalAppRouterFragmentArgs(__appEid)
        }
    }
}
