/*
 * Carries the group list type argument for TabbedGroupListFragment and converts it to and from a
 * Bundle, using "basic" when the argument is absent.
 */
package com.vallelix.ui.fragments

import android.os.Bundle

data class TabbedGroupListFragmentArgs(
    val StringNAVARGGROUPLISTTYPE: String = "basic"
) {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The key is the value of R.string.NAV_ARG_GROUP_LIST_TYPE, the name the nav graph gives
        // this argument and TabbedGroupListFragment reads.
        result.putString("groupListType", this.StringNAVARGGROUPLISTTYPE)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): TabbedGroupListFragmentArgs {
            // The class loader is set on the bundle before any value is read from it.
            bundle.classLoader = TabbedGroupListFragmentArgs::class.java.classLoader
            val __navArgGroupListType : String?
            if (bundle.containsKey("groupListType")) {
                __navArgGroupListType = bundle.getString("groupListType")
                if (__navArgGroupListType == null) {
                    throw IllegalArgumentException("Argument \"groupListType\" is marked as non-null but was passed a null value.")
                }
            } else {
                __navArgGroupListType = "basic"
            }
            return TabbedGroupListFragmentArgs(__navArgGroupListType)
        }
    }
}
