/*
 * Gson model of an upload reply: uppercase EID key plus status.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

data class FileUploadResponse(
        @SerializedName("EID")
        val eid: String,
        val status: String
)
