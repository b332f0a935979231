/*
 * Gson model of a user profile with nested value types for name, contact data, address and
 * tracking choice. Lowercase JSON strings map onto the enum constants through SerializedName.
 * userState and isDeleted override HasUserStateProps, so code working on that interface can read a
 * user's state. EID, external and deleted map to differently named properties.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("EID") val eid: String = "",
    val type: String = "user",
    val fullName: String? = null,
    val name: Name? = null,
    val avatarThumbnailUrl: String? = null,
    val headerBackgroundUrl: String? = null,
    val jobTitle: String? = null,
    @SerializedName("external") val isExternal: Boolean = false,
    override val userState: String? = null,
    @SerializedName("deleted") override val isDeleted: Boolean? = null,
    val meta: Meta? = null,
    val trackingBehaviour: TrackingBehaviour? = null,
    val privacyStatementAccepted: Boolean = false,
    val dnd: Dnd? = null,
    val presenceStatus: String? = null,
    val address: Address? = null,
    val emailAddresses: List<EmailAddress>? = null,
    val telephoneNumbers: List<TelephoneNumber>? = null,
    val birthday: String? = null,
    val languages: List<String>? = null,
    val preferredLanguage: String? = null,
    val primaryEmail: String? = null,
) : HasUserStateProps {

    data class Name(val firstName: String?, val familyName: String?)

    /** Per-message data of this user, e.g. the RSVP in an event audience. */
    data class Meta(val rsvp: Message.RsvpStatus? = null)

    enum class TrackingBehaviour {
        @SerializedName("unknown") UNKNOWN,
        @SerializedName("accepted") ACCEPTED,
        @SerializedName("declined") DECLINED,
    }

    /**
     * city and postalCode are declared non-null, while country and lines may be null.
     */
    data class Address(val city: String, val country: String?, val lines: List<String>?, val postalCode: String)

    data class EmailAddress(val label: ContactLabel, val value: String)

    data class TelephoneNumber(val label: ContactLabel, val countryCode: String, val value: String)

    /**
     * One label set shared by email addresses and telephone numbers.
     */
    enum class ContactLabel {
        @SerializedName("home") HOME,
        @SerializedName("work") WORK,
        @SerializedName("mobile") MOBILE,
        @SerializedName("other") OTHER,
    }
}
