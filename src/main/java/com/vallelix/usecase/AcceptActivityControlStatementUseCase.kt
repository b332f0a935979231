/*
 * Sends the activity control statement acceptance to the service. Only after the returned
 * Completable completes does it record the acceptance in the lockout repository, and nothing runs
 * until a caller subscribes.
 */
package com.vallelix.usecase

import com.vallelix.api.ActivityControlService
import com.vallelix.ui.activities.activitycontrol.LockoutRepository

import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class AcceptActivityControlStatementUseCase @Inject constructor(
    private val activityControlService: ActivityControlService,
    private val lockoutRepository: LockoutRepository
) {

    fun execute(networkEid: String, userEid: String): Completable {
        return activityControlService.acceptActivityControlStatement(networkEid, userEid)
            .doOnComplete {
                // Skipped when the call errors, so the local flag is set only for a request that
                // completed.
                lockoutRepository.setActivityStatementAccepted(true)
            }
    }

}
