/*
 * Maps domain enums back to their Message counterparts. Each when is exhaustive without else, so a
 * new constant fails to compile until it is mapped.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message

fun HasStatusModel.Status.toMessageStatus(): Message.Status? = when (this) {
    HasStatusModel.Status.PUBLISHED -> Message.Status.PUBLISHED
    HasStatusModel.Status.SCHEDULED -> Message.Status.SCHEDULED
    // UNKNOWN has no Message status and gives null.
    HasStatusModel.Status.UNKNOWN -> null
}

fun HasEventModel.EventResponse.toMessageRsvpStatus(): Message.RsvpStatus = when (this) {
    HasEventModel.EventResponse.ATTEND -> Message.RsvpStatus.YES
    HasEventModel.EventResponse.MAYBE -> Message.RsvpStatus.MAYBE
    HasEventModel.EventResponse.NOT_ATTEND -> Message.RsvpStatus.NO
    HasEventModel.EventResponse.NO_RESPONSE -> Message.RsvpStatus.UNSPECIFIED
}
