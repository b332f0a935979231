/*
 * A Gson-mapped IApiObject carrying only its EID and type.
 */
package com.vallelix.model

import com.google.gson.annotations.SerializedName

data class ApiObject(
    @SerializedName("EID")
    override val eid: String,
    override val type: String
) : IApiObject
