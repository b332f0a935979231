/*
 * Gson model of a group for recipient pickers; parent nests another RecipientGroup, so a chain of
 * parents can be walked until one is null.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

/** The part of a group that the recipient pickers need. */
data class RecipientGroup(
    @SerializedName("EID") val eid: String = "",
    val type: String = "group",
    val name: String = "",
    val emblemThumbnailUrl: String? = null,
    val defaultEmblemThumbnailUrl: String? = null,
    val groupType: String? = null,
    val parent: RecipientGroup? = null,
    val endUserMetadata: EndUserMetadata? = null,
) {
    data class EndUserMetadata(val permissions: String? = null, val role: String? = null)
}
