/*
 * Gson page of users from _embedded, with paging data from _meta.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

data class UsersCollectionResponse(
    @SerializedName("_embedded") val embedded: Embedded? = null,
    @SerializedName("_meta") val meta: CollectionMeta? = null,
) {
    val users: List<User>
        get() = embedded?.users.orEmpty()

    /**
     * With _meta its total wins; without it, this counts the users on this page, e.g. 3 users give
     * 3.
     */
    val total: Int
        get() = meta?.total ?: users.size

    data class Embedded(val users: List<User>? = null)
}
