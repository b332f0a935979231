/*
 * Gson page of messages; messages unwraps the optional _embedded list, giving an empty list when
 * the wrapper or its list is null.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

data class MessagesCollectionResponse(
    @SerializedName("_embedded") val embedded: Embedded? = null,
    @SerializedName("_meta") val meta: CollectionMeta? = null,
) {
    val messages: List<Message>
        get() = embedded?.messages.orEmpty()

    data class Embedded(val messages: List<Message>? = null)
}

/** Paging data of a collection: total hits. */
data class CollectionMeta(val total: Int = 0)
