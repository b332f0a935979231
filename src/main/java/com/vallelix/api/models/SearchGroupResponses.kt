/*
 * Result shapes for group, business unit and department searches. All three have the same fields
 * and read eid from the JSON key EID, but each search has its own type.
 */
package com.vallelix.api.models

import com.google.gson.annotations.SerializedName

data class SearchGroupResponse(
    @SerializedName("EID") val eid: String,
    val name: String,
    val numMembers: Int,
    val emblemThumbnailUrl: String?,
)

data class SearchBusinessUnitResponse(
    @SerializedName("EID") val eid: String,
    val name: String,
    val numMembers: Int,
    val emblemThumbnailUrl: String?,
)

data class SearchDepartmentResponse(
    @SerializedName("EID") val eid: String,
    val name: String,
    val numMembers: Int,
    val emblemThumbnailUrl: String?,
)
