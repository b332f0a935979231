package com.vallelix.api.models

import com.google.gson.annotations.SerializedName

/** icon: the uploaded image (upload eid). */
data class UpdateChatAvatarRequest(val icon: Icon) {
    data class Icon(@SerializedName("EID") val eid: String)
}
