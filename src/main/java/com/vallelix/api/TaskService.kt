/*
 * Declares the Rx task endpoints of a network. A Single delivers one tasks collection. Two
 * Completables switch one task between completed and ongoing on the same path: POST sets the flag
 * and DELETE clears it.
 */
package com.vallelix.api

import com.vallelix.model.MessagesCollectionResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TaskService {

    /**
     * embed and properties are each sent as one query parameter, passed through as given.
     */
    @GET("networks/{network_eid}/tasks/")
    fun getTasks(
        @Path("network_eid") networkEid: String,
        @Query("embed") embed: String,
        @Query("properties") properties: String
    ): Single<MessagesCollectionResponse>

    @POST("networks/{network_eid}/tasks/{message_eid}/completed/")
    fun markCompleted(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Completable

    @DELETE("networks/{network_eid}/tasks/{message_eid}/completed/")
    fun markOngoing(@Path("network_eid") networkEid: String, @Path("message_eid") messageEid: String): Completable
}
