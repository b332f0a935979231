/*
 * Gson model of a network with its settings, theme, legal documents and the current user's
 * metadata, where EID, eventsEnabled and endUserMetadata map to differently named properties. The
 * two helpers answer questions from these fields without storing anything.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

data class Network(
    @SerializedName("EID") val eid: String = "",
    val type: String = "network",
    val name: String = "",
    val subdomain: String = "",
    val baseUrl: String = "",
    /** Permissions of the network (the user's are in endUserMetaData). */
    val permissions: List<String> = emptyList(),
    val features: Features? = null,
    val theme: Theme? = null,
    val terms: Terms? = null,
    val privacyStatement: PrivacyStatement? = null,
    val legalNotice: LegalNotice? = null,
    val rootFolderEid: String? = null,
    @SerializedName("eventsEnabled") val isEventsEnabled: Boolean = false,
    @SerializedName("endUserMetadata") val endUserMetaData: EndUserMetaData = EndUserMetaData(),
    val subscriptionType: Subscription.Type? = null,
    val customSupportUrl: String? = null,
) {
    /**
     * Splits the user's permissions string on commas and compares whole entries exactly, without
     * trimming, so "post,edit" grants "edit" but not "ed" or " edit".
     */
    fun hasPermission(permission: String) = endUserMetaData.permissions.split(",").contains(permission)

    /**
     * True when at least one of the three legal documents is present.
     */
    fun hasLegalDocuments() = terms != null || privacyStatement != null || legalNotice != null

    /** Colors as "#RRGGBB". */
    data class Theme(
        val toolbarBackgroundColor: String? = null,
        val toolbarForegroundColor: String? = null,
        val statusBarColor: String? = null,
        val linkColor: String? = null,
        val buttonColor: String? = null,
    )

    class Subscription {
        enum class Type {
            @SerializedName("enterprise") ENTERPRISE,
            @SerializedName("professional") PROFESSIONAL,
            @SerializedName("free") FREE,
        }
    }
}
