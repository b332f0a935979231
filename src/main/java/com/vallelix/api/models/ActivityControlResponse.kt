package com.vallelix.api.models

/** Today's usage of the user (durationSeconds) against the daily limit of the network. */
data class ActivityControlResponse(val _embedded: Embedded?) {
    data class Embedded(val networkProfile: NetworkProfile?)
    data class NetworkProfile(val activityControl: ActivityControl?)
    data class ActivityControl(val durationSeconds: Long?, val limitSeconds: Long?, val exempt: Boolean)
}
