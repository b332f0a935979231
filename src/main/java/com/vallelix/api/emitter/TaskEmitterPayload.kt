/*
 * Task event read by Gson: the JSON "message" field fills taskEid, lowercase event names map to
 * EventType, and completedBy may be absent.
 */
package com.vallelix.api.emitter

import com.google.gson.annotations.SerializedName
import com.vallelix.model.User

data class TaskEmitterPayload(
    val event: EventType?,
    @SerializedName("message") val taskEid: String,
    val completedBy: User?,
) {
    enum class EventType {
        @SerializedName("created") CREATED,
        @SerializedName("completed") COMPLETED,
        @SerializedName("ongoing") ONGOING,
        @SerializedName("deleted") DELETED,
    }
}
