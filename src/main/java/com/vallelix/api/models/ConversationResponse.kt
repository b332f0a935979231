/*
 * Holds a conversation's EID and its latest Message, read from the JSON _embedded object.
 */
package com.vallelix.api.models

import com.google.gson.annotations.SerializedName
import com.vallelix.model.Message

data class ConversationResponse(
    @SerializedName("EID") val eid: String,
    @SerializedName("_embedded") val embedded: Embedded
) {

    data class Embedded(val lastMessage: Message)
}
