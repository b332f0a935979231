/*
 * Declares a Retrofit call that loads a network's menu.
 */
package com.vallelix.api

import com.vallelix.model.MenuResponse
import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface MenuService {

    @GET("networks/{network_eid}/menu/")
    fun getMenu(@Path("network_eid") networkEid: String): Single<MenuResponse>
}
