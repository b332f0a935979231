/*
 * Fetches a page of users for a collection, stores each user's do-not-disturb flag and presence
 * status, then saves the mapped user models into the collection and reports whether the page came
 * back full. All writes run in doOnSuccess, so nothing is stored if the request fails.
 */
package com.vallelix.usecase

import com.vallelix.api.ChatService
import com.vallelix.api.UserService
import com.vallelix.model.domain.toModel
import com.vallelix.service.Status
import com.vallelix.storage.repository.PresenceDndRepository
import com.vallelix.storage.repository.UserRepository
import javax.inject.Inject

class LoadUsersUseCaseRx @Inject constructor(
    userApi: UserService,
    chatApi: ChatService,
    private val userRepository: UserRepository,
    private val presenceDndRepository: PresenceDndRepository,
) : BaseUsersUseCaseRx(userApi, chatApi) {
    /**
     * Emits true when the page holds exactly pageSize users, so more may follow: with pageSize 20,
     * a reply of 20 users gives true and a reply of 7 gives false.
     */
    fun execute(params: Params) =
        getUsersFromApi(params)
            .doOnSuccess { userListResponse ->
                userListResponse.users.forEach { user ->
                    user.dnd?.let { dndModel ->
                        presenceDndRepository.saveUserDnd(user.eid, dndModel.dndEnabled)
                    }

                    user.presenceStatus?.let { presenceStatusModelRaw ->
                        toStatus(presenceStatusModelRaw)?.let { status ->
                            presenceDndRepository.saveUserPresence(user.eid, status)
                        }
                    }
                }
            }
            .map { userListResponse -> userListResponse.users.map { it.toModel() } }.doOnSuccess { users ->
                if (params.offset == 0) {
                    // Offset 0 replaces the stored collection with this first page, and every
                    // other offset appends to it.
                    userRepository.saveUsersCollection(params.collectionEid, users)
                } else {
                    userRepository.addUsersToCollection(params.collectionEid, users)
                }
            }
            .map { users -> users.size == params.pageSize }

    /**
     * Any string other than the three known values maps to Status.Unknown, which is still saved as
     * the user's presence.
     */
    private fun toStatus(s: String) = when (s) {
        "online" -> Status.Online
        "offline" -> Status.Offline(null)
        "idle" -> Status.Idle(null)
        else -> Status.Unknown
    }
}
