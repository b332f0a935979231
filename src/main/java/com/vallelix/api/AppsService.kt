/*
 * Declares a Retrofit call that loads one app of a network by its eid.
 */
package com.vallelix.api

import com.vallelix.model.Application
import io.reactivex.rxjava3.core.Maybe
import retrofit2.http.GET
import retrofit2.http.Path

interface AppsService {

    /**
     * Returns a Maybe rather than a Single.
     */
    @GET("networks/{network_eid}/apps/{app_eid}/")
    fun getApp(@Path("network_eid") networkEid: String, @Path("app_eid") appEid: String): Maybe<Application>
}
