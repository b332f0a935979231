package com.vallelix.model

import com.google.gson.annotations.SerializedName

data class GroupsCollection(
    @SerializedName("_embedded") val embedded: Embedded? = null,
    @SerializedName("_meta") val meta: Meta? = null,
) {
    data class Embedded(val groups: List<Group>? = null)

    /**
     * total: number of groups matching; numChildren: per parent eid, its number of sub groups;
     * numOptedOut: of the user's own groups, how many have notifications off (null: not sent).
     */
    data class Meta(val total: Int = 0, val numChildren: Map<String, Int>? = null, val numOptedOut: Int? = null)
}
