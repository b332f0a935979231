/*
 * Declares Retrofit calls for a network's messages. Callers can load one message with
 * caller-chosen embeds, page a filtered list, read edit history, create, update or delete a
 * message, fetch link metadata, set event reminders, and mark items read or acknowledged. Embeds
 * fixed in the URLs are combined with the @Query and @QueryMap values the caller passes.
 */
package com.vallelix.api

import com.vallelix.api.models.SetEventRemindersRequest
import com.vallelix.api.models.SetEventRemindersResponse
import com.vallelix.model.ApiResponse
import com.vallelix.model.Message
import com.vallelix.model.MessagesCollectionResponse
import com.vallelix.model.api.request.EditedMessageRequest
import com.vallelix.model.api.request.NewMessageRequest
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Declares the interface for these endpoints.
 */
interface MessageService {

    /** embed holds the query parameters of MessageDetailEmbedProvider ("embed", "properties[...]"). */
    @GET("networks/{network_eid}/messages/{message_eid}/")
    fun getMessage(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @QueryMap embed: Map<String, String>
    ): Single<Message>

    /** options filter the list, e.g. {"parent": eid} for comments, {"type": "news", "status": ...}. */
    @GET("networks/{network_eid}/messages/?embed=messages,messages.author")
    fun getMessages(
        @Path("network_eid") networkEid: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @QueryMap options: Map<String, String>
    ): Single<MessagesCollectionResponse>

    /**
     * Returns the message's earlier versions, with authors embedded, in a collection response.
     */
    @GET("networks/{network_eid}/messages/{message_eid}/history/?embed=messages,messages.author")
    fun getMessageHistory(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String
    ): Single<MessagesCollectionResponse>

    /**
     * The new message is returned in an ApiResponse.
     */
    @POST("networks/{network_eid}/messages/")
    fun createMessage(@Path("network_eid") networkEid: String, @Body request: NewMessageRequest): Single<ApiResponse>

    /**
     * PUT replaces the message with the edited request; success gives no body.
     */
    @PUT("networks/{network_eid}/messages/{message_eid}/")
    fun updateMessage(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Body request: EditedMessageRequest
    ): Completable

    /**
     * DELETE on the same path that getMessage reads.
     */
    @DELETE("networks/{network_eid}/messages/{message_eid}/")
    fun deleteMessage(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Completable

    /** Returns an embed whose metadata describes the page at url. */
    @GET("embeds/")
    fun getUrlMetadata(@Query("url") url: String): Single<Message.Embed>

    /**
     * PUT on the message's reminders; the response carries the stored reminders.
     */
    @PUT("networks/{network_eid}/messages/{message_eid}/reminders/")
    fun setEventReminder(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Body request: SetEventRemindersRequest
    ): Single<SetEventRemindersResponse>

    /**
     * News items are marked read under the news path; other messages use markMessageRead.
     */
    @POST("networks/{network_eid}/news/{message_eid}/read/")
    fun markNewsItemRead(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Completable

    /**
     * Marks a message read under the messages path.
     */
    @POST("networks/{network_eid}/messages/{message_eid}/read/")
    fun markMessageRead(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Completable

    /**
     * newsEid fills the message_eid segment under the news path.
     */
    @POST("networks/{network_eid}/news/{message_eid}/acknowledge/")
    fun markacknowledged(@Path("network_eid") networkEid: String, @Path("message_eid") newsEid: String): Completable
}
