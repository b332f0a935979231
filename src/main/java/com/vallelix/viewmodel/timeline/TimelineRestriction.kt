package com.vallelix.viewmodel.timeline

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.model.Network
import com.vallelix.model.domain.UserModel

/** Why a user's timeline may not be shown. */
sealed class TimelineRestriction {
    object Unrestricted : TimelineRestriction()
    object BlockedForExternalUser : TimelineRestriction()
    object AnonymizedProfile : TimelineRestriction()

    companion object {
        /** External members (no access to the network's groups) see no profile timelines. */
        fun forUser(network: Network, user: UserModel): Optional<TimelineRestriction> = when {
            user.userState == UserModel.UserState.ANONYMIZED -> AnonymizedProfile
            !network.hasPermission("access_network_groups") -> BlockedForExternalUser
            else -> null
        }.toOptional()
    }
}
