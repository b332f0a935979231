/*
 * A closed set of parcelable destinations: eight singleton objects that carry no data, and one
 * case that carries a root folder id string.
 */
package com.vallelix.ui.activities.more.navigation

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

sealed class Navigation : Parcelable {

    @Parcelize
    object Featured : Navigation()

    @Parcelize
    object People : Navigation()

    @Parcelize
    object BasicGroups : Navigation()

    @Parcelize
    object ExternalUserGroups : Navigation()

    @Parcelize
    object Events : Navigation()

    @Parcelize
    object Organization : Navigation()

    @Parcelize
    object Settings : Navigation()

    @Parcelize
    object About : Navigation()

    /**
     * As a data class, two Files values with the same rootFolderEid compare equal, while each
     * object case is a single shared instance.
     */
    @Parcelize
    data class Files(val rootFolderEid: String) : Navigation()
}
