/*
 * Fetches the activity control statement for a network by passing the call straight to
 * ActivityControlService and returning its Single unchanged.
 */
package com.vallelix.usecase

import com.vallelix.api.ActivityControlService
import com.vallelix.api.models.ActivityControlStatementResponse
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class LoadActivityControlStatementUseCase @Inject constructor(private val activityControlService: ActivityControlService) {

    fun execute(networkEid: String): Single<ActivityControlStatementResponse> {
        return activityControlService.getActivityControlStatement(networkEid)
    }
}
