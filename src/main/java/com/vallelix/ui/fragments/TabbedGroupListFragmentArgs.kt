package com.vallelix.ui.fragments

import android.os.Bundle

/**
 * The list type defaults to "basic" when the bundle lacks the key.
 */
data class TabbedGroupListFragmentArgs(
    val StringNAVARGGROUPLISTTYPE: String = "basic"
) {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The key is the literal text "@string/NAV_ARG_GROUP_LIST_TYPE", not a resolved resource;
        // fromBundle must read the same literal.
        result.putString("@string/NAV_ARG_GROUP_LIST_TYPE", this.StringNAVARGGROUPLISTTYPE)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): TabbedGroupListFragmentArgs {
            // Lets the bundle unparcel its values with this app's class loader.
            bundle.classLoader = TabbedGroupListFragmentArgs::class.java.classLoader
            val __navArgGroupListType : String?
            if (bundle.containsKey("@string/NAV_ARG_GROUP_LIST_TYPE")) {
                __navArgGroupListType = bundle.getString("@string/NAV_ARG_GROUP_LIST_TYPE")
                // A key that is present with a null value is rejected, whereas a missing key gets
                // the default.
                if (__navArgGroupListType == null) {
                    throw IllegalArgumentException("Argument \"@string/NAV_ARG_GROUP_LIST_TYPE\" is marked as non-null but was passed a null value.")
                }
            } else {
                __navArgGroupListType = "basic"
            }
            return TabbedGroupListFragmentArgs(__navArgGroupListType)
        }
    }
}
