/*
 * A group as the API sends it, read by Gson. Because every constructor parameter has a default,
 * Kotlin also generates a no-argument constructor, so keys missing from the JSON keep these
 * defaults. The JSON keys "hidden" and "member" map to isHidden and isMember.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

data class Group(
    @SerializedName("EID") val eid: String = "",
    val type: String = "group",
    val name: String = "",
    val description: String? = null,
    val emblemThumbnailUrl: String? = null,
    val defaultEmblemThumbnailUrl: String? = null,
    val headerBackgroundUrl: String? = null,
    /** "public", "restricted", "private", "secret", "business_unit", "department", ... */
    val groupType: String? = null,
    val parent: Group? = null,
    val hasExternalMembers: Boolean = false,
    @SerializedName("hidden") val isHidden: Boolean = false,
    val numMembers: Int = 0,
    val endUserMetadata: EndUserMetadata? = null,
) {
    data class EndUserMetadata(
        val permissions: String? = null,
        val role: String? = null,
        val notificationsEnabled: Boolean? = null,
        @SerializedName("member") val isMember: Boolean = false,
    )
}
