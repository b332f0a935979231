package com.vallelix.model.domain

data class UserModel(
    val eid: String,
    val name: Name,
    val userState: UserState,
    val avatarUrl: String?,
    val jobTitle: String?,
    val isExternal: Boolean,
    val meta: Meta,
    val trackingConsent: TrackingConsent,
    val headerBackgroundUrl: String?,
) {
    data class Name(val fullName: String, val firstName: String?, val familyName: String?)

    /** The user's RSVP where the user is listed as an event's audience. */
    data class Meta(val rsvp: HasEventModel.EventResponse)

    enum class UserState {
        ACTIVE, PENDING, ANONYMIZED, DELETED;

        companion object {
            /** The API's userState ("active", ...); null when absent or unknown. */
            fun fromString(state: String?): UserState? = values().find { it.name.equals(state, ignoreCase = true) }
        }
    }

    enum class TrackingConsent { UNKNOWN, ACCEPTED, DECLINED, NOT_APPLICABLE }
}
