/*
 * One user hit in search results; eid is read from the JSON key "EID".
 */
package com.vallelix.api.models

import com.google.gson.annotations.SerializedName

data class SearchUserResponse constructor(
    @SerializedName("EID")
    val eid: String,
    val fullName: String,
    val jobTitle: String,
    val type: String,
    val avatarThumbnailUrl: String
)
