/*
 * Declares the callback-style REST endpoints as Retrofit Calls, which do nothing until the caller
 * runs them with execute() or enqueue(). Every path except networks/ and the two device paths
 * begins with networks/{network_eid}/, so most calls need a network eid first, and getNetworks
 * needs none. Several GETs fix part of their query, usually the embed list, inside the path
 * string. Retrofit appends the @Query and @QueryMap parameters after it, so arguments add to that
 * fixed query and cannot remove it. A null @Query argument is left out of the URL.
 */
package com.vallelix.api

import com.vallelix.model.Alert
import com.vallelix.model.ApiResponse
import com.vallelix.model.Device
import com.vallelix.model.Dnd
import com.vallelix.model.Feedback
import com.vallelix.model.Group
import com.vallelix.model.GroupType
import com.vallelix.model.GroupsCollection
import com.vallelix.model.LegalNotice
import com.vallelix.model.Message
import com.vallelix.model.MessagesCollectionResponse
import com.vallelix.model.Network
import com.vallelix.model.Presence
import com.vallelix.model.PrivacyStatement
import com.vallelix.model.RecipientsCollectionResponse
import com.vallelix.model.Terms
import com.vallelix.model.UserSettings
import com.vallelix.model.UsersCollectionResponse
import com.vallelix.api.models.DndRequestBody
import com.vallelix.model.api.request.EditedMessageRequest
import com.vallelix.model.api.request.NewMessageRequest
import com.vallelix.usecase.model.TimeZoneRequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import java.util.Date

/**
 * The callback-style API (no Rx adapter). Date queries are sent as Date.toString()
 * ("EEE MMM dd HH:mm:ss zzz yyyy").
 */
interface VallelixService {

    /**
     * Returns a bare JSON array of networks, not a collection wrapper, and takes no eid.
     */
    @GET("networks/")
    fun getNetworks(): Call<List<Network>>

    /**
     * groupEid, userEid, after and before are each optional. Passing all four as null asks for the
     * unfiltered timeline, still with the fixed embeds of author, recipient and pinner.
     */
    @GET("networks/{network_eid}/timeline/?embed=messages,messages.author,messages.recipient,messages.pinner")
    fun getTimeline(
        @Path("network_eid") networkEid: String,
        @Query("group") groupEid: String?,
        @Query("user") userEid: String?,
        @Query("after") after: Date?,
        @Query("before") before: Date?
    ): Call<MessagesCollectionResponse>

    /** query filters the list, e.g. {"type": "news", "status": "published", "date_before": iso} or {"parent": eid}. */
    @GET("networks/{network_eid}/messages/?embed=messages,messages.author")
    fun getMessages(
        @Path("network_eid") networkEid: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @QueryMap query: Map<String, String>
    ): Call<MessagesCollectionResponse>

    /**
     * query adds free-form parameters after the path; an empty map sends the bare path.
     */
    @GET("networks/{network_eid}/messages/{message_eid}/")
    fun getMessage(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @QueryMap query: Map<String, String>
    ): Call<Message>

    /**
     * Among the message writes, only this one reads a parsed body, an ApiResponse; the others
     * return Call<Void>.
     */
    @POST("networks/{network_eid}/messages/")
    fun createMessage(@Path("network_eid") networkEid: String, @Body request: NewMessageRequest): Call<ApiResponse>

    /**
     * A Call<Void> has no body to read, so success shows only in the response status; this holds
     * for every Void call below.
     */
    @PUT("networks/{network_eid}/messages/{message_eid}/")
    fun updateMessage(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Body request: EditedMessageRequest
    ): Call<Void>

    @DELETE("networks/{network_eid}/messages/{message_eid}/")
    fun deleteMessage(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Call<Void>

    /**
     * One PUT both sets and clears the flag: the Boolean becomes ?value=true or ?value=false. Like
     * and subscription instead pair POST with DELETE.
     */
    @PUT("networks/{network_eid}/messages/{message_eid}/commentable/")
    fun setMessageCommentable(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Query("value") commentable: Boolean
    ): Call<Void>

    /**
     * Same shape as setMessageCommentable, for the locked flag.
     */
    @PUT("networks/{network_eid}/messages/{message_eid}/locked/")
    fun lockMessage(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Query("value") locked: Boolean
    ): Call<Void>

    /**
     * Liking and unliking share this path and differ only in method: POST adds and DELETE removes.
     */
    @POST("networks/{network_eid}/messages/{message_eid}/like/")
    fun likeMessage(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Call<Void>

    @DELETE("networks/{network_eid}/messages/{message_eid}/like/")
    fun unlikeMessage(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Call<Void>

    /**
     * Subscription follows the same POST and DELETE pairing as like.
     */
    @POST("networks/{network_eid}/messages/{message_eid}/subscription/")
    fun subscribeToMessage(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Call<Void>

    @DELETE("networks/{network_eid}/messages/{message_eid}/subscription/")
    fun unsubscribeFromMessage(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Call<Void>

    /** Records a view (reader count); markMessageRead sets the user's read flag. */
    @POST("networks/{network_eid}/messages/{message_eid}/views/")
    fun readMessage(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Call<Void>

    @POST("networks/{network_eid}/messages/{message_eid}/read/")
    fun markMessageRead(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Call<Void>

    /** status is the lower-case RsvpStatus name: "yes", "no", "maybe", "unspecified". */
    @PUT("networks/{network_eid}/events/{message_eid}/rsvp/")
    fun updateMessageRsvp(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Query("status") status: String
    ): Call<Void>

    /**
     * Event actions use the events/ segment but take a message eid, so an event is addressed by
     * its message's eid.
     */
    @POST("networks/{network_eid}/events/{message_eid}/cancel/")
    fun cancelMessage(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Call<Void>

    /**
     * Reinstating is its own POST, not a DELETE of cancel.
     */
    @POST("networks/{network_eid}/events/{message_eid}/reinstate/")
    fun reinstateMessage(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Call<Void>

    /**
     * uploadDateFilter is a String, so the caller supplies its format; null drops the filter. Here
     * limit comes before offset, while getMessages takes offset first, so positional calls must
     * follow each signature.
     */
    @GET("networks/{network_eid}/files/?embed=messages")
    fun getFiles(
        @Path("network_eid") networkEid: String,
        @Query("uploaded_after") uploadDateFilter: String?,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Call<MessagesCollectionResponse>

    /**
     * Has no offset parameter, so only limit bounds the result.
     */
    @GET("networks/{network_eid}/files/recent/?embed=messages")
    fun getRecentFiles(@Path("network_eid") networkEid: String, @Query("limit") limit: Int): Call<MessagesCollectionResponse>

    /**
     * count goes out as limit; as in getFiles, limit comes before offset in the arguments.
     */
    @GET("networks/{network_eid}/messages/{message_eid}/recipients/?embed=recipients")
    fun getMessageRecipients(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Query("limit") count: Int,
        @Query("offset") offset: Int
    ): Call<RecipientsCollectionResponse>

    /** Task assignees; completed selects those who did or did not complete it. */
    @GET("networks/{network_eid}/messages/{message_eid}/assignees/?embed=users")
    fun getAssignees(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Query("completed") completed: Boolean,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Call<UsersCollectionResponse>

    /**
     * Same shape as getAssignees, on the addressees path; acknowledged selects addressees by
     * whether they acknowledged the message.
     */
    @GET("networks/{network_eid}/messages/{message_eid}/addressees/?embed=users")
    fun getAcknowledgers(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Query("acknowledged") acknowledged: Boolean,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Call<UsersCollectionResponse>

    @GET("networks/{network_eid}/users/{user_eid}/settings/")
    fun getSettings(@Path("network_eid") networkEid: String, @Path("user_eid") userEid: String): Call<UserSettings>

    /**
     * Sends a whole UserSettings object and gets a Feedback body back, not the settings.
     */
    @PUT("networks/{network_eid}/users/{user_eid}/settings/")
    fun updateSettings(
        @Path("network_eid") networkEid: String,
        @Path("user_eid") userEid: String,
        @Body settings: UserSettings
    ): Call<Feedback>

    /** options: "type" (comma-joined group types), "scope" ("my_groups"), "parent" (group eid). */
    @GET("networks/{network_eid}/groups/?embed=groups,groups.parent")
    fun getGroups(
        @Path("network_eid") networkEid: String,
        @Query("limit") count: Int,
        @Query("offset") offset: Int,
        @QueryMap options: Map<String, String>
    ): Call<GroupsCollection>

    /**
     * This overload searches by text only. The next one adds a map of filters, and with an empty
     * map it sends the same request as this one.
     */
    @GET("networks/{network_eid}/groups/?embed=groups,groups.parent")
    fun searchGroups(
        @Path("network_eid") networkEid: String,
        @Query("q") query: String,
        @Query("limit") count: Int,
        @Query("offset") offset: Int
    ): Call<GroupsCollection>

    /**
     * typeAndScope is declared as HashMap, so a Kotlin caller must pass a HashMap rather than any
     * Map; its entries join the query after limit and offset.
     */
    @GET("networks/{network_eid}/groups/?embed=groups,groups.parent")
    fun searchGroups(
        @Path("network_eid") networkEid: String,
        @Query("q") query: String,
        @Query("limit") count: Int,
        @Query("offset") offset: Int,
        @QueryMap typeAndScope: HashMap<String, String>
    ): Call<GroupsCollection>

    /**
     * The query is fixed to embed=parent; this call takes no other query parameters.
     */
    @GET("networks/{network_eid}/groups/{group_eid}/?embed=parent")
    fun getGroup(@Path("network_eid") networkEid: String, @Path("group_eid") groupEid: String): Call<Group>

    /** Joins an open group, or requests membership of a restricted one (status "pending"). */
    @POST("networks/{network_eid}/groups/{group_eid}/members/")
    fun joinGroup(@Path("network_eid") networkEid: String, @Path("group_eid") groupEid: String): Call<Feedback>

    /**
     * The DELETE counterpart of joinGroup on the same members path; it returns no Feedback.
     */
    @DELETE("networks/{network_eid}/groups/{group_eid}/members/")
    fun leaveGroup(@Path("network_eid") networkEid: String, @Path("group_eid") groupEid: String): Call<Void>

    /** The groups the user is a member of. */
    @GET("networks/{network_eid}/users/{user_eid}/memberships/?embed=groups,groups.parent")
    fun getMemberships(@Path("network_eid") networkEid: String, @Path("user_eid") userEid: String): Call<GroupsCollection>

    /**
     * Pages by a created_before cursor rather than by offset. The cursor is a String the caller
     * formats, and null omits it.
     */
    @GET("networks/{network_eid}/alerts/")
    fun getAlerts(
        @Path("network_eid") networkEid: String,
        @Query("limit") count: Int,
        @Query("created_before") createdBefore: String?
    ): Call<List<Alert>>

    @GET("networks/{network_eid}/privacy_statement/")
    fun getCurrentPrivacyStatement(@Path("network_eid") networkEid: String): Call<PrivacyStatement>

    /**
     * version names which privacy statement version is accepted; it travels as a query parameter,
     * not in a body.
     */
    @POST("networks/{network_eid}/privacy_statement/accept/")
    fun acceptPrivacyStatement(@Path("network_eid") networkEid: String, @Query("version") version: String): Call<Void>

    /**
     * Read only: unlike the terms and the privacy statement, this interface has no accept call for
     * the legal notice.
     */
    @GET("networks/{network_eid}/legal_notice/")
    fun getCurrentLegalNotice(@Path("network_eid") networkEid: String): Call<LegalNotice>

    @GET("networks/{network_eid}/terms/")
    fun getCurrentTerms(@Path("network_eid") networkEid: String): Call<Terms>

    /**
     * Accepts the terms the same way acceptPrivacyStatement accepts the statement, with the
     * version in the query.
     */
    @POST("networks/{network_eid}/terms/accept/")
    fun acceptTerms(@Path("network_eid") networkEid: String, @Query("version") version: String): Call<Void>

    /**
     * Device paths take a device id instead of a network eid, so they sit outside any network
     * path.
     */
    @GET("devices/{device_id}/")
    fun getDevice(@Path("device_id") deviceId: String): Call<Device>

    /**
     * Sends the whole Device object as the body.
     */
    @PUT("devices/{device_id}/")
    fun updateDevice(@Path("device_id") deviceId: String, @Body device: Device): Call<Void>

    /**
     * Reads any user's presence by user eid; setPresence takes no user eid in its path.
     */
    @GET("networks/{network_eid}/users/{user_eid}/presence/")
    fun getPresence(@Path("network_eid") networkEid: String, @Path("user_eid") userEid: String): Call<Presence>

    /** status: "online" or "offline"; the emitter then sends presence:<networkEid>. */
    @PUT("networks/{network_eid}/presence/")
    fun setPresence(@Path("network_eid") networkEid: String, @Query("status") status: String): Call<Void>

    @GET("networks/{network_eid}/users/{user_eid}/dnd/")
    fun getDnd(@Path("network_eid") networkEid: String, @Path("user_eid") userEid: String): Call<Dnd>

    /**
     * Switches only the on or off flag through DndRequestBody, while setDndSchedule sends a whole
     * Dnd; both return a Dnd body.
     */
    @PUT("networks/{network_eid}/users/{user_eid}/dnd/")
    fun setDnd(
        @Path("network_eid") networkEid: String,
        @Path("user_eid") userEid: String,
        @Body body: DndRequestBody
    ): Call<Dnd>

    @PUT("networks/{network_eid}/users/{user_eid}/dnd/schedule/")
    fun setDndSchedule(
        @Path("network_eid") networkEid: String,
        @Path("user_eid") userEid: String,
        @Body dnd: Dnd
    ): Call<Dnd>

    /**
     * The time zone is set per network and travels in a JSON body.
     */
    @PUT("networks/{network_eid}/timezone/")
    fun setTimezone(@Path("network_eid") networkEid: String, @Body body: TimeZoneRequestBody): Call<Void>

    /** The network's group types; name is the localized type key ("business_unit", "division", ...). */
    @GET("networks/{network_eid}/group_types/")
    fun getGroupTypes(@Path("network_eid") networkEid: String): Call<List<GroupType>>
}
