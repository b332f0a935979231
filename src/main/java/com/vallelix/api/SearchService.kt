/*
 * Declares Retrofit calls that search a network and fetch search suggestions. Two search overloads
 * hit the same endpoint and differ only in whether an offset is sent.
 */
package com.vallelix.api

import com.vallelix.api.models.SearchResponse
import com.vallelix.api.models.SuggestionsResponse
import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * type/types are comma-joined search types ("user,message:update,..."); the QueryMap holds the
 * "properties[...]" allow list. maxItems/count limit the hits per type.
 */
interface SearchService {

    /**
     * Sends no offset, so only the first page of hits is returned.
     */
    @GET("networks/{network_eid}/search/")
    fun search(
        @Path("network_eid") networkEid: String,
        @Query("q") searchQuery: String,
        @Query("limit") maxItems: Int,
        @Query("embed") embed: String,
        @Query("type") type: String,
        @QueryMap allowList: Map<String, String>
    ): Single<SearchResponse>

    /**
     * The same request plus offset, for paging further hits.
     */
    @GET("networks/{network_eid}/search/")
    fun search(
        @Path("network_eid") networkEid: String,
        @Query("q") query: String,
        @Query("limit") count: Int,
        @Query("offset") offset: Int,
        @Query("embed") embed: String,
        @Query("type") types: String,
        @QueryMap allowedEids: Map<String, String>
    ): Single<SearchResponse>

    /**
     * Suggestions take the query and a types string, with no paging.
     */
    @GET("networks/{network_eid}/search/suggestions/")
    fun getSuggestions(
        @Path("network_eid") networkEid: String,
        @Query("q") query: String,
        @Query("type") suggestionTypes: String
    ): Single<SuggestionsResponse>
}
