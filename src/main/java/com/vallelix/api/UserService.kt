/*
 * Retrofit interface for the user endpoints of one network: listing and searching users, group
 * members, single and batched lookups, profile updates, message likers, readers and audience, and
 * avatar removal. Each method returns an RxJava Single or Completable, so no request is sent until
 * it is subscribed. List calls return a UsersCollectionResponse whose embedded users carry only
 * the properties named in the fixed query string.
 */
package com.vallelix.api

import com.vallelix.model.Feedback
import com.vallelix.model.User
import com.vallelix.model.UsersCollectionResponse
import com.vallelix.model.api.request.UserProfileRequest
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UserService {

    @GET("networks/{network_eid}/users/?embed=users&properties[users]=avatarThumbnailUrl,EID,external,fullName,name,headerBackgroundUrl,jobTitle&sort[fullName]=asc")
    fun getUsers(
        @Path("network_eid") networkEid: String,
        @Query("group") group: String,
        @Query("scope") scope: String,
        @Query("role") role: String,
        @Query("q") q: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Single<UsersCollectionResponse>

    @GET("networks/{network_eid}/groups/{group_eid}/users/?embed=users&properties[users]=avatarThumbnailUrl,EID,external,fullName,name,headerBackgroundUrl,jobTitle&sort[fullName]=asc")
    fun getGroupMembers(
        @Path("network_eid") networkEid: String,
        @Path("group_eid") groupEid: String,
        @Query("q") q: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Single<UsersCollectionResponse>

    /**
     * Returns a bare User rather than a collection, and embeds contact fields such as birthday,
     * languages, primaryEmail, telephoneNumbers and address that the list calls leave out.
     */
    @GET("networks/{network_eid}/users/{user_eid}/?embed=avatarThumbnailUrl,EID,external,fullName,name,headerBackgroundUrl,jobTitle,deleted,userState,birthday,languages,primaryEmail,telephoneNumbers,address")
    fun getUser(
        @Path("network_eid") networkEid: String,
        @Path("user_eid") userEid: String
    ): Single<User>

    /**
     * Every id goes into the single eid value, so the caller must pack several ids into this
     * string; the method does no joining.
     */
    @GET("networks/{network_eid}/users/?embed=users&properties[users]=avatarThumbnailUrl,EID,external,fullName,name,headerBackgroundUrl,jobTitle&sort[fullName]=asc")
    fun getMultipleUsers(
        @Path("network_eid") networkEid: String,
        @Query("eid") eids: String
    ): Single<UsersCollectionResponse>

    /**
     * Sends the request as the POST body and yields Feedback, not the updated User.
     */
    @POST("networks/{network_eid}/users/{user_eid}/")
    fun updateUserProfile(
        @Path("network_eid") networkEid: String,
        @Path("user_eid") userEid: String,
        @Body request: UserProfileRequest
    ): Single<Feedback>

    @GET("networks/{network_eid}/messages/{message_eid}/likers/?embed=users&properties[users]=avatarThumbnailUrl,EID,external,fullName,name,headerBackgroundUrl,jobTitle,deleted,userState&sort[fullName]=asc")
    fun getMessageLikers(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Single<UsersCollectionResponse>

    /**
     * The read flag is sent as a true or false query value to filter the message's addressees.
     */
    @GET("networks/{network_eid}/messages/{message_eid}/addressees/?embed=users&properties[users]=avatarThumbnailUrl,EID,external,fullName,name,headerBackgroundUrl,jobTitle,deleted,userState&sort[fullName]=asc")
    fun getMessageReaders(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Query("read") read: Boolean,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Single<UsersCollectionResponse>

    /**
     * Unlike the other list calls this one has no sort clause, and it also embeds users.avatar.
     * rsvp is passed through unchanged as a filter.
     */
    @GET("networks/{network_eid}/messages/{message_eid}/audience/?embed=users,users.avatar&properties[users]=EID,avatarThumbnailUrl,fullName,name,jobTitle,deleted,userState,external")
    fun getAudience(
        @Path("network_eid") networkEid: String,
        @Path("message_eid") messageEid: String,
        @Query("rsvp") rsvp: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Single<UsersCollectionResponse>

    /** Removes the user's own avatar (the image upload sheet's delete). */
    @DELETE("networks/{network_eid}/users/{user_eid}/avatar/")
    fun deleteAvatar(@Path("network_eid") networkEid: String, @Path("user_eid") userEid: String): Completable
}
