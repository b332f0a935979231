/*
 * Declares Retrofit calls for a conversation in a network: load its info with participants
 * embedded, change its title or icon, and list or add participants. Participants can be listed as
 * bare eids or as paged, searchable user records.
 */
package com.vallelix.api

import com.vallelix.api.models.AddParticipantsRequest
import com.vallelix.api.models.ChatInfoReponse
import com.vallelix.api.models.ChatParticipantsEidsResponse
import com.vallelix.api.models.UpdateChatAvatarRequest
import com.vallelix.api.models.UpdateChatTitleRequest
import com.vallelix.model.UsersCollectionResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatService {

    /**
     * The fixed embed returns the participants together with the conversation.
     */
    @GET("networks/{network_eid}/conversations/{chat_eid}/?embed=participants")
    fun getChatInfo(@Path("network_eid") networkEid: String, @Path("chat_eid") chatEid: String): Single<ChatInfoReponse>

    /**
     * Completes with no body; the new title travels in the request body.
     */
    @POST("networks/{network_eid}/conversations/{chat_eid}/title/")
    fun updateTitle(
        @Path("network_eid") networkEid: String,
        @Path("chat_eid") chatEid: String,
        @Body request: UpdateChatTitleRequest
    ): Completable

    /**
     * Sets the conversation icon from the request body; the path says icon while the method says
     * avatar.
     */
    @POST("networks/{network_eid}/conversations/{chat_eid}/icon/")
    fun updateAvatar(
        @Path("network_eid") networkEid: String,
        @Path("chat_eid") chatEid: String,
        @Body request: UpdateChatAvatarRequest
    ): Completable

    /**
     * Returns the participants' eids only, with no paging parameters.
     */
    @GET("networks/{network_eid}/conversations/{chat_eid}/participants/eids/")
    fun getAllParticipantsEids(
        @Path("network_eid") networkEid: String,
        @Path("chat_eid") chatEid: String
    ): Single<ChatParticipantsEidsResponse>

    /**
     * The fixed query limits each user to the listed properties and sorts by fullName ascending.
     * q, offset and limit are appended to it for search and paging.
     */
    @GET("networks/{network_eid}/conversations/{chat_eid}/participants/?embed=users&properties[users]=avatarThumbnailUrl,EID,external,fullName,name,headerBackgroundUrl,jobTitle,deleted,userState&sort[fullName]=asc")
    fun getParticipants(
        @Path("network_eid") networkEid: String,
        @Path("chat_eid") chatEid: String,
        @Query("q") q: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Single<UsersCollectionResponse>

    /**
     * The participants to add travel in the request body; success gives no body.
     */
    @POST("networks/{network_eid}/conversations/{chat_eid}/participants/")
    fun addParticipants(
        @Path("network_eid") networkEid: String,
        @Path("chat_eid") chatEid: String,
        @Body request: AddParticipantsRequest
    ): Completable
}
