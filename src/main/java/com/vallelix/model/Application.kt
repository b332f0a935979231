package com.vallelix.model

import com.google.gson.annotations.SerializedName

/** A web or Android app of a network; name and labels are keyed by locale tag ("en-US"). */
data class Application(
    @SerializedName("EID") val eid: String = "",
    val localName: String? = null,
    val iconThumbnailUrl: String? = null,
    val name: Map<String, String>? = null,
    val entries: List<Entry>? = null,
) {
    /**
     * position: "main" for the entry of the main menu. url: the web url; androidPackage: the app to
     * launch instead, with url as the fallback (Play Store page).
     */
    data class Entry(
        @SerializedName("EID") val eid: String? = null,
        val position: String? = null,
        val label: Map<String, String>? = null,
        val url: String? = null,
        val external: Boolean = false,
        val androidPackage: String? = null,
        val iconThumbnailUrl: String? = null,
    )
}
