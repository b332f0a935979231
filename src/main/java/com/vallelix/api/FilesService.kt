/*
 * Declares Retrofit calls that page through files, with messages embedded, either recent across
 * the network or inside one folder.
 */
package com.vallelix.api

import com.vallelix.model.MessagesCollectionResponse
import io.reactivex.rxjava3.core.Maybe
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface FilesService {

    /**
     * Retrofit leaves out a null query value, so a null search sends no q and lists without
     * filtering.
     */
    @GET("networks/{network_eid}/files/recent/?embed=messages")
    fun getRecentFiles(
        @Path("network_eid") network: String,
        @Query("q") search: String?,
        @Query("offset") offset: Int,
        @Query("limit") count: Int
    ): Maybe<MessagesCollectionResponse>

    /**
     * Adds a recursive flag to the same paging and search parameters.
     */
    @GET("networks/{network_eid}/folders/{folder_eid}/files/?embed=messages")
    fun getFiles(
        @Path("network_eid") network: String,
        @Path("folder_eid") folderEid: String,
        @Query("q") search: String?,
        @Query("recursive") recursive: Boolean,
        @Query("offset") offset: Int,
        @Query("limit") count: Int
    ): Maybe<MessagesCollectionResponse>
}
