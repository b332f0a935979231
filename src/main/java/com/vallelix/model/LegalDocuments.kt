/*
 * Legal texts of a network as Gson reads them, each Serializable so it can travel in an Intent or
 * Bundle. Terms and PrivacyStatement carry a version; LegalNotice has none.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** Network terms of use; the user accepts a version. */
data class Terms(
    @SerializedName("EID") val eid: String? = null,
    val name: String? = null,
    val version: String? = null,
    val url: String? = null,
    val body: String? = null,
) : Serializable

data class PrivacyStatement(
    @SerializedName("EID") val eid: String? = null,
    val name: String? = null,
    val version: String? = null,
    val url: String? = null,
    val body: String? = null,
) : Serializable

data class LegalNotice(
    @SerializedName("EID") val eid: String? = null,
    val name: String? = null,
    val url: String? = null,
    val body: String? = null,
) : Serializable
