/*
 * Declares Retrofit calls for a network's groups. Callers can load one group in two response
 * shapes and switch notifications on or off for one group, or for all of the user's groups of a
 * type.
 */
package com.vallelix.api

import com.vallelix.model.Group
import com.vallelix.model.RecipientGroup
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface GroupService {

    /**
     * Same endpoint and embed as getGroup, but parsed as a RecipientGroup inside a Maybe.
     */
    @GET("networks/{network_eid}/groups/{group_eid}/?embed=parent")
    fun getRecipientGroup(@Path("network_eid") networkEid: String, @Path("group_eid") groupEid: String): Maybe<RecipientGroup>

    /**
     * Parsed as a full Group inside a Single.
     */
    @GET("networks/{network_eid}/groups/{group_eid}/?embed=parent")
    fun getGroup(@Path("network_eid") networkEid: String, @Path("group_eid") groupEid: String): Single<Group>

    /**
     * POST switches a group's notifications on; DELETE on the same path switches them off.
     */
    @POST("networks/{network_eid}/groups/{group_eid}/notifications/")
    fun enableNotifications(@Path("network_eid") networkEid: String, @Path("group_eid") groupEid: String): Completable

    /**
     * The counterpart of enableNotifications.
     */
    @DELETE("networks/{network_eid}/groups/{group_eid}/notifications/")
    fun disableNotifications(@Path("network_eid") networkEid: String, @Path("group_eid") groupEid: String): Completable

    /** type is a group type ("basic", "business_unit", "department", ...) of the user's groups. */
    @POST("networks/{network_eid}/groups/notifications/")
    fun enableAllNotifications(@Path("network_eid") networkEid: String, @Query("type") type: String): Completable

    /**
     * Switches notifications off for all groups of the given type.
     */
    @DELETE("networks/{network_eid}/groups/notifications/")
    fun disableAllNotifications(@Path("network_eid") networkEid: String, @Query("type") type: String): Completable
}
