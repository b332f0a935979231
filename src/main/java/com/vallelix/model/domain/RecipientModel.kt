/*
 * Describes a recipient by eid and kind, with optional display data and a state that defaults to
 * ACTIVE.
 */
package com.vallelix.model.domain

data class RecipientModel(
    val eid: String,
    val type: Type,
    val name: String?,
    val parentGroupName: String? = null,
    val avatar: String? = null,
    val recipientState: UserModel.UserState = UserModel.UserState.ACTIVE,
) {
    constructor(eid: String, type: Type, name: String?, imageUrl: String?) : this(eid, type, name, avatar = imageUrl)

    val imageUrl: String?
        get() = avatar

    val userState: UserModel.UserState
        get() = recipientState

    enum class Type(val type: String) {
        USER("user"),
        GROUP("group"),
        NETWORK("network"),
        MESSAGE("message"),
        CONVERSATION("conversation"),
        UNKNOWN("unknown");

        companion object {
            /**
             * Matches the exact lowercase text, so "User" or null yields UNKNOWN rather than
             * failing.
             */
            fun fromString(type: String?): Type = values().find { it.type == type } ?: UNKNOWN
        }
    }
}
