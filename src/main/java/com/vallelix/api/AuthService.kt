package com.vallelix.api

import com.vallelix.api.models.AuthTokenResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * OAuth2-style endpoints on Environment.authBaseUrl (form bodies). Errors come back as
 * {"code": "...", "message": "..."} like the REST API.
 */
interface AuthService {

    @FormUrlEncoded
    @POST("token")
    fun signIn(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("grant_type") grantType: String = "password"
    ): Call<AuthTokenResponse>

    @FormUrlEncoded
    @POST("token")
    fun refreshToken(
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grantType: String = "refresh_token"
    ): Call<AuthTokenResponse>

    /** Invalidates the given access or refresh token (logout). */
    @FormUrlEncoded
    @POST("revoke")
    fun revokeToken(@Field("token") token: String): Call<Void>

    /** Sends a reset link; an unknown address fails with code UNKNOWN_EMAIL_ADDRESS. */
    @FormUrlEncoded
    @POST("password/forgot")
    fun forgotPassword(@Field("email") email: String): Call<Void>

    @FormUrlEncoded
    @POST("password")
    fun setPassword(@Field("password") password: String): Call<Void>
}
