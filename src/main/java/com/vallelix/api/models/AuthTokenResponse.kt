package com.vallelix.api.models

import com.google.gson.annotations.SerializedName

/** Token pair from AuthService; expiresIn in seconds. */
data class AuthTokenResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("token_type") val tokenType: String?,
    /** The account the tokens belong to (channel "tasks:<accountId>"). */
    @SerializedName("account_id") val accountId: String?,
    /** The signed-in user (the same eid in every network). */
    @SerializedName("user_eid") val userEid: String? = null,
)
