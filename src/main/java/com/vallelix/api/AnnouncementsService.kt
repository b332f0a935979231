/*
 * Declares Retrofit calls to page through a network's announcements and to mark one as read.
 */
package com.vallelix.api

import com.vallelix.api.models.FeatureAnnouncementsResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AnnouncementsService {

    /**
     * Paging uses limit and offset, and the caller supplies the embed list.
     */
    @GET("networks/{network_eid}/announcements/")
    fun getAnnouncements(
        @Path("network_eid") networkEid: String,
        @Query("limit") count: Int,
        @Query("offset") offset: Int,
        @Query("embed") embed: String
    ): Maybe<FeatureAnnouncementsResponse>

    /**
     * featureEid fills the announcement_eid segment.
     */
    @POST("networks/{network_eid}/announcements/{announcement_eid}/read/")
    fun markAsRead(
        @Path("network_eid") networkEid: String,
        @Path("announcement_eid") featureEid: String
    ): Completable
}
