package com.vallelix.api

import com.google.gson.annotations.SerializedName

/** Body of a new or edited poll; eid and type are null for a new poll. */
data class PollRequest(
    @SerializedName("EID") val eid: String?,
    val type: String?,
    val title: String,
    val body: String?,
    val recipient: PollRecipientRequest,
    val answers: List<PollAnswerRequest>,
)

data class PollRecipientRequest(val type: String, @SerializedName("EID") val eid: String)

/** eid is null for a new answer. */
data class PollAnswerRequest(@SerializedName("EID") val eid: String?, val title: String)
