package com.vallelix.model

import com.google.gson.annotations.SerializedName

/** Answer to a created message; data.conversation is set for a private message. */
data class ApiResponse(
    @SerializedName("EID") val eid: String = "",
    val status: String? = null,
    val data: Data? = null,
) {
    data class Data(val conversation: ApiObject? = null)
}
