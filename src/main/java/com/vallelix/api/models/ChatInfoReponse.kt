/*
 * Gson mapping of a chat's summary. EID and _embedded are renamed through SerializedName, dates
 * are parsed by the configured Gson date handling, and the participants arrive as Users inside the
 * embedded object.
 */
package com.vallelix.api.models

import com.google.gson.annotations.SerializedName
import com.vallelix.model.User
import java.util.Date

data class ChatInfoReponse(
    @SerializedName("EID") val eid: String,
    val conversationType: String,
    val started: Date,
    val lastUpdated: Date,
    val title: String,
    val iconThumbnailUrl: String,
    val numUnreadMessages: Int,
    val numParticipants: Int,
    @SerializedName("_embedded") val embedded: Embedded
) {

    data class Embedded(
        val participants: List<User>
    )
}
