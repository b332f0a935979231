/*
 * Gson model of a feedback reply: uppercase EID and ETC keys, with nullable etc, uri and data.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

data class Feedback(
        @SerializedName("EID") val eid: String,
        val status: String,
        @SerializedName("ETC") val etc: String?,
        val uri: String?,
        val data: Map<String, String>?
)
