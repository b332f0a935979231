/*
 * Pins and unpins a message on a network's timeline; both calls send the same PinRequest body to
 * one path and differ only in HTTP method.
 */
package com.vallelix.api

import com.vallelix.api.models.PinRequest
import io.reactivex.rxjava3.core.Completable
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path

interface TimelineService {

    @POST("networks/{network_eid}/timeline/pins/")
    fun pinMessage(@Path("network_eid") networkEid: String, @Body request: PinRequest): Completable

    @HTTP(method = "DELETE", path = "networks/{network_eid}/timeline/pins/", hasBody = true)
    fun unpinMessage(@Path("network_eid") networkEid: String, @Body request: PinRequest): Completable
}
