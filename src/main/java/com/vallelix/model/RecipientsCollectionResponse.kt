/*
 * Gson page of message recipients: _embedded holds the list and _meta the total, and either may be
 * null.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

data class RecipientsCollectionResponse(
    @SerializedName("_embedded") val embedded: Embedded? = null,
    @SerializedName("_meta") val meta: CollectionMeta? = null,
) {
    data class Embedded(val recipients: List<Message.Recipient>? = null)
}
