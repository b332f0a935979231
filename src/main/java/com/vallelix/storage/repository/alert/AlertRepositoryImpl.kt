/*
 * Fetches a page of alerts on the io scheduler and reports it to the listeners on the ui
 * scheduler.
 */
package com.vallelix.storage.repository.alert

import com.vallelix.api.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.storage.repository.deliver
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class AlertRepositoryImpl @Inject constructor(
    private val vallelixService: VallelixService,
    @IoScheduler private val io: Scheduler,
    @UiScheduler private val ui: Scheduler,
) : AlertRepository {

    override fun getAlerts(networkEid: String, count: Int, lastAlertCreated: String?, listener: AlertRepository.AlertsListener, errorListener: AlertRepository.ErrorListener) {
        // A success with an empty body is reported as an empty list; HTTP error statuses reach
        // errorListener as HttpException.
        vallelixService.getAlerts(networkEid, count, lastAlertCreated).deliver(io, ui, { listener.onSuccess(it.orEmpty()) }, errorListener::onFailure)
    }
}
