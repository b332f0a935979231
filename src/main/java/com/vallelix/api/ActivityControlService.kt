/*
 * Declares Retrofit calls for a network's activity control. Callers can accept the statement for
 * one user, load the conditions with the network profile embedded, and load the statement itself.
 * Paths are relative to the Retrofit base URL, and path values are URL-encoded by Retrofit.
 */
package com.vallelix.api

import com.vallelix.api.models.ActivityControlResponse
import com.vallelix.api.models.ActivityControlStatementResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ActivityControlService {

    /**
     * The Completable completes with no body on success; the user comes from the path, so each
     * call accepts for one user.
     */
    @POST("networks/{network_eid}/users/{user_eid}/activity_control/statement/")
    fun acceptActivityControlStatement(
        @Path("network_eid") networkEid: String,
        @Path("user_eid") userEid: String
    ): Completable

    /** The timezone is a zone id such as "Europe/Amsterdam"; usage is counted per local day. */
    @GET("networks/{network_eid}/activity_control/?embed=networkProfile,networkProfile.activityControl")
    fun getActivityControlConditions(
        @Path("network_eid") networkEid: String,
        @Query("timezone") timezone: String
    ): Single<ActivityControlResponse>

    /**
     * Unlike the conditions call, this adds no embed parameter.
     */
    @GET("networks/{network_eid}/activity_control/statement/")
    fun getActivityControlStatement(@Path("network_eid") networkEid: String): Single<ActivityControlStatementResponse>
}
