package com.vallelix.api.models

import com.google.gson.annotations.SerializedName

/** description: ISO date for news and events, group type for groups, job title for users. */
data class SuggestionsResponse(val suggestions: List<Suggestion>) {
    data class Suggestion(
        @SerializedName("EID") val eid: String,
        val type: SuggestionType?,
        val text: String,
        val description: String?,
    ) {
        enum class SuggestionType {
            @SerializedName("news_item") NEWS_ITEM,
            @SerializedName("group") GROUP,
            @SerializedName("user") USER,
            @SerializedName("event") EVENT,
            @SerializedName("poll") POLL,
        }
    }
}
