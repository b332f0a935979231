package com.vallelix.ui.activities.more

/**
 * Only defaultHeaderBackgroundUrl may be null; every other field is required.
 */
data class UserProfileUiModel(
    val headerBackgroundUrl: String,
    val defaultHeaderBackgroundUrl: String?,
    val avatarUrl: String,
    val fullName: String,
    val jobTitle: String,
    val networkName: String
)
