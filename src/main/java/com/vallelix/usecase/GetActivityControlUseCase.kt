/*
 * Asks the activity-control service whether the user has used up their daily allowance and stores
 * that flag in the lockout repository; service errors reach the subscriber and store nothing.
 */
package com.vallelix.usecase

import com.vallelix.api.ActivityControlService
import com.vallelix.api.models.ActivityControlResponse
import com.vallelix.ui.activities.activitycontrol.LockoutRepository

import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class GetActivityControlUseCase @Inject constructor(
    private val activityControlService: ActivityControlService,
    private val lockoutRepository: LockoutRepository
) {

    fun execute(networkEid: String, timezone: String): Completable {
        return activityControlService
            .getActivityControlConditions(networkEid, timezone)
            .map { it.isUserLockedOut() }
            .doOnSuccess { lockoutRepository.setDailyUsageExceed(it) }
            .ignoreElement()
    }

    /**
     * Missing data or an exempt profile means not locked out; otherwise the limit counts as
     * reached when equalled, e.g. duration 3600 and limit 3600 gives true.
     */
    private fun ActivityControlResponse.isUserLockedOut(): Boolean {
        val activityControl = _embedded?.networkProfile?.activityControl ?: return false
        val duration = activityControl.durationSeconds ?: return false
        val limit = activityControl.limitSeconds ?: return false

        if (activityControl.exempt) return false

        return duration >= limit
    }
}
