/*
 * Sends the editable fields of a User to the profile endpoint and, after the update succeeds,
 * returns the user as reloaded through GetUserUseCase. The request carries no avatar or header
 * background; UpdateAvatarUseCase and UpdateCoverUseCase send those.
 */
package com.vallelix.usecase

import com.vallelix.api.UserService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.User
import com.vallelix.model.api.request.UserProfileRequest
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class UpdateUserProfileUseCase @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler,
    private val getUserUseCase: GetUserUseCase,
    private val userService: UserService
) {

    fun execute(networkEid: String, user: User): Single<User> {
        return userService
            .updateUserProfile(
                networkEid = networkEid,
                userEid = user.eid,
                request = with(user) {
                    // The request copies the passed User's fields as they stand, so a stale value
                    // in it overwrites the server's.
                    UserProfileRequest(
                        eid = eid,
                        type = type,
                        address = address,
                        birthday = birthday,
                        emailAddresses = emailAddresses,
                        fullName = fullName,
                        jobTitle = jobTitle,
                        languages = languages,
                        name = name,
                        preferredLanguage = preferredLanguage,
                        primaryEmail = primaryEmail,
                        telephoneNumbers = telephoneNumbers
                    )
                }
            )
            .observeOn(ioScheduler)
            .flatMap {
                // The update response carries no user data, so the updated user is fetched again.
                getUserUseCase.observeUser(networkEid, user.eid)
            }
    }
}
