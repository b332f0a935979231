/*
 * Records the user's tracking consent choice by calling accept or decline on the tracking service,
 * subscribed on the injected IO scheduler. On success it updates the active profile user's
 * tracking behaviour and stores the tracking entry from the response, then drops the response
 * value.
 */
package com.vallelix.usecase

import com.vallelix.api.TrackingService
import com.vallelix.api.models.TrackingResponse
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.User
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.TrackingRepository

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class AcceptConsentForTrackingUseCase @Inject constructor(
    private val trackingService: TrackingService,
    private val trackingRepository: TrackingRepository,
    private val dbHandler: IDBHandler,
    @IoScheduler private val scheduler: Scheduler
) {

    fun execute(networkEid: String, isAccept: Boolean): Completable {
        val completable = if (isAccept) {
            trackingService.acceptTracking(networkEid)
        } else {
            trackingService.declineTracking(networkEid)
        }
        // doAfterSuccess runs after the success value has gone downstream, so ignoreElement can
        // signal completion before the local writes have finished.
        return completable.subscribeOn(scheduler)
            .doAfterSuccess { response: TrackingResponse ->
                val user = dbHandler.activeProfileUser?.copy(
                    trackingBehaviour = if (isAccept) User.TrackingBehaviour.ACCEPTED else User.TrackingBehaviour.DECLINED
                )
                // With no active profile user, the user write is skipped but the tracking entry is
                // still saved.
                user?.let {
                    dbHandler.replaceUser(it, true)
                }
                // Any of data, trackingInfo or mixpanel may be null, and that null is passed on as
                // is.
                trackingRepository.saveTrackingEntry(response.data?.trackingInfo?.mixpanel)
            }.ignoreElement()
    }
}
