package com.vallelix.ui.activities.more

import com.vallelix.model.Network
import com.vallelix.model.domain.UserModel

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

/** The header of the more menu: the user's cover, avatar, name and job, under the network's name. */
fun UserModel.toProfileUiModel(network: Network) = UserProfileUiModel(
    headerBackgroundUrl = headerBackgroundUrl.orEmpty(),
    defaultHeaderBackgroundUrl = null,
    avatarUrl = avatarUrl.orEmpty(),
    fullName = name.fullName,
    jobTitle = jobTitle.orEmpty(),
    networkName = network.name
)
