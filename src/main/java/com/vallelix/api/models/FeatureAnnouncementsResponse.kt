/*
 * Reads announcements from the response's _embedded object; either level is null when the JSON
 * lacks it.
 */
package com.vallelix.api.models

import com.google.gson.annotations.SerializedName
import com.vallelix.model.FeatureAnnouncement

data class FeatureAnnouncementsResponse(@SerializedName("_embedded") val embedded: Embedded?) {
    data class Embedded(val announcements: List<FeatureAnnouncement>?)
}
