/*
 * Records tracking consent for a network: POST accepts and DELETE withdraws it on the same consent
 * path, and each returns a TrackingResponse.
 */
package com.vallelix.api

import com.vallelix.api.models.TrackingResponse
import io.reactivex.rxjava3.core.Single
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Path

interface TrackingService {

    @POST("networks/{network_eid}/tracking/consent/")
    fun acceptTracking(@Path("network_eid") networkEid: String): Single<TrackingResponse>

    @DELETE("networks/{network_eid}/tracking/consent/")
    fun declineTracking(@Path("network_eid") networkEid: String): Single<TrackingResponse>
}
