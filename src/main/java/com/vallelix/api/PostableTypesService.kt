/*
 * Declares Retrofit calls that load which post types are allowed on a user's, the network's or a
 * group's timeline.
 */
package com.vallelix.api

import com.vallelix.model.PostableTypes
import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface PostableTypesService {

    /**
     * Scoped to one user's timeline.
     */
    @GET("networks/{network_eid}/users/{user_eid}/timeline/postable_types/")
    fun getUserTimelinePostableTypes(@Path("network_eid") networkEid: String, @Path("user_eid") userEid: String): Single<PostableTypes>

    /**
     * The network-wide timeline.
     */
    @GET("networks/{network_eid}/timeline/postable_types/")
    fun getNetworkTimelinePostableTypes(@Path("network_eid") networkEid: String): Single<PostableTypes>

    /**
     * Scoped to one group's timeline.
     */
    @GET("networks/{network_eid}/groups/{group_eid}/timeline/postable_types/")
    fun getGroupTimelinePostableTypes(@Path("network_eid") networkEid: String, @Path("group_eid") groupEid: String): Single<PostableTypes>
}
