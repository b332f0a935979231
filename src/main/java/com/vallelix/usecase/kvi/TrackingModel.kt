package com.vallelix.usecase.kvi

/** How analytics is set up: for the signed-in user and network, and the network's tracking entry. */
sealed class TrackingModel {
    data class Firebase(val userEid: String, val networkEid: String, val networkName: String, val enabled: Boolean) : TrackingModel()

    data class MixPanel(val shouldTrack: Boolean, val distinctId: String, val properties: Map<String, Any>) : TrackingModel()
}
