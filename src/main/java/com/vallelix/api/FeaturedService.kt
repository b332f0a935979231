/*
 * Declares Retrofit calls that load featured content for a whole network or for one group in it.
 */
package com.vallelix.api

import com.vallelix.api.models.FeaturedResponse
import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface FeaturedService {

    /**
     * Network-wide featured content.
     */
    @GET("networks/{network_eid}/featured/")
    fun getForNetwork(@Path("network_eid") networkEid: String): Single<FeaturedResponse>

    /**
     * Same response type, scoped to one group.
     */
    @GET("networks/{network_eid}/groups/{group_eid}/featured/")
    fun getForGroup(@Path("network_eid") networkEid: String, @Path("group_eid") groupEid: String): Single<FeaturedResponse>
}
