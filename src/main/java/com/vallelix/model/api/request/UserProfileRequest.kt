/*
 * Holds user profile fields for a request body serialized by Gson, reusing User's nested address,
 * name, email and telephone types and ApiObject for the avatar and header background.
 */
package com.vallelix.model.api.request

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.vallelix.api.typeadapter.serializenulls.SerializeNullsAdapterFactory
import com.vallelix.model.ApiObject
import com.vallelix.model.IApiObject
import com.vallelix.model.User

/**
 * Only eid and type are required, and eid is written under the key "EID"; every other property
 * defaults to null, so callers set just the fields they send.
 */
data class UserProfileRequest(
    @SerializedName("EID")
    override val eid: String,
    override val type: String,
    val address: User.Address? = null,
    // Written out even when null
    @JsonAdapter(SerializeNullsAdapterFactory::class, nullSafe = false)
    val birthday: String? = null,
    val emailAddresses: List<User.EmailAddress>? = null,
    val fullName: String? = null,
    val jobTitle: String? = null,
    val languages: List<String>? = null,
    val name: User.Name? = null,
    val preferredLanguage: String? = null,
    val primaryEmail: String? = null,
    val telephoneNumbers: List<User.TelephoneNumber>? = null,
    val avatar: ApiObject? = null,
    val headerBackground: ApiObject? = null
) : IApiObject
