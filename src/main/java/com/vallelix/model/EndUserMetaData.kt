package com.vallelix.model

/** The user's data in a network. */
data class EndUserMetaData(
    val permissions: String = "",
    val trackingInfo: TrackingInfo? = null,
    /** The user must set a password before using the network. */
    val passwordRequired: Boolean = false,
    /** Versions of terms / privacy statement the user accepted. */
    val acceptedTermsVersion: String? = null,
    val acceptedPrivacyStatementVersion: String? = null,
) {
    data class TrackingInfo(val mixpanel: TrackingEntry? = null) {
        data class TrackingEntry(
            val shouldTrack: Boolean = false,
            val id: String = "",
            val properties: Map<String, Any> = emptyMap(),
        )
    }
}
