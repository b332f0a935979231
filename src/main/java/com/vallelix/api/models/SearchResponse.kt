/*
 * Models the JSON body of a search result for Gson: hits are grouped by kind under "_embedded",
 * and per-kind totals sit under "_meta" in its "numHits" object. Most kinds appear in both places,
 * with plural keys such as "messages:poll" for the returned items and singular keys such as
 * "message:poll" for their counts. The SerializedName annotations carry the wire keys; property
 * names are only Kotlin-side aliases.
 */
package com.vallelix.api.models

import com.google.gson.annotations.SerializedName
import com.vallelix.model.Message

/**
 * The underscore-prefixed keys need explicit annotations because they cannot match these property
 * names.
 */
data class SearchResponse constructor(
    @SerializedName("_embedded")
    val embedded: SearchResponse.Embedded,
    @SerializedName("_meta")
    val meta: SearchResponse.Meta
) {
    /**
     * Several kinds share the Message type and differ only by key, so the list a Message lands in
     * records whether it is a poll, comment, image and so on. users and conversations have no
     * annotation and are read from keys equal to their names.
     */
    data class Embedded constructor(
        val users: List<SearchUserResponse>,
        @SerializedName("messages:update")
        val updates: List<Message>,
        @SerializedName("messages:poll")
        val polls: List<Message>,
        @SerializedName("messages:comment")
        val comments: List<Message>,
        val conversations: List<ConversationResponse>,
        @SerializedName("messages:news")
        val news: List<Message>,
        @SerializedName("messages:file:document")
        val documents: List<Message>,
        @SerializedName("messages:event")
        val events: List<Message>,
        @SerializedName("messages:file:image")
        val images: List<Message>,
        @SerializedName("messages:file:video")
        val videos: List<Message>,
        @SerializedName("groups:basic")
        val groups: List<SearchGroupResponse>,
        @SerializedName("groups:business_unit")
        val businessUnits: List<SearchBusinessUnitResponse>,
        @SerializedName("groups:any_department")
        val departments: List<SearchDepartmentResponse>
    )

    data class Meta constructor(
        @SerializedName("numHits")
        val numberOfHits: SearchResponse.Meta.NumberOfHits
    ) {
        /**
         * Keys here are singular where Embedded's are plural, so a key copied between the two
         * classes would bind to nothing.
         */
        data class NumberOfHits constructor(
            @SerializedName("user")
            val users: Int,
            @SerializedName("message:update")
            val updates: Int,
            @SerializedName("message:poll")
            val polls: Int,
            @SerializedName("message:comment")
            val comments: Int,
            @SerializedName("conversation>message")
            val privateMessages: Int,
            @SerializedName("message:news")
            val news: Int,
            @SerializedName("message:file:document")
            val documents: Int,
            @SerializedName("message:event")
            val events: Int,
            @SerializedName("message:file:image")
            val images: Int,
            @SerializedName("message:file:video")
            val videos: Int,
            @SerializedName("group:basic")
            val groups: Int,
            @SerializedName("group:business_unit")
            val businessUnits: Int,
            @SerializedName("group:any_department")
            val departments: Int
        )
    }
}
