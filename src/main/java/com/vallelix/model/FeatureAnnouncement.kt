/*
 * A feature announcement and its slides. @Parcelize generates the Parcelable code for each Slide,
 * so slides can be put in a Bundle.
 */
package com.vallelix.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

data class FeatureAnnouncement(
    @SerializedName("EID") val eid: String = "",
    val slides: List<Slide> = emptyList(),
) {
    @Parcelize
    data class Slide(val title: String? = null, val body: String? = null, val image: String? = null) : Parcelable
}
