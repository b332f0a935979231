/*
 * Pairs an entity ID, read from the EID key, with its Translation.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

data class MessageTranslation(
    @SerializedName("EID") val eid: String,
    @SerializedName("translations") val translation: Translation,
)
