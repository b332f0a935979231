package com.vallelix.model

/** The two ways the API tells a user's state: userState ("active", "pending", ...) or the older deleted flag. */
interface HasUserStateProps {
    val userState: String?
    val isDeleted: Boolean?
}
