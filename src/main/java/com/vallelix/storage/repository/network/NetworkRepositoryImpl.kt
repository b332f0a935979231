/*
 * Fetches a network's current legal notice and privacy statement from the server and records
 * acceptance of a statement version, reporting to caller-supplied listeners. Each request goes to
 * deliver with the io and ui schedulers, a success handler and the error listener's onFailure. An
 * empty body becomes a default LegalNotice or PrivacyStatement, so success listeners never receive
 * null.
 */
package com.vallelix.storage.repository.network

import com.vallelix.api.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.LegalNotice
import com.vallelix.model.PrivacyStatement
import com.vallelix.storage.repository.deliver
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class NetworkRepositoryImpl @Inject constructor(
    private val vallelixService: VallelixService,
    @IoScheduler private val io: Scheduler,
    @UiScheduler private val ui: Scheduler,
) : NetworkRepository {

    override fun acceptPrivacyStatement(networkEid: String, version: String, listener: NetworkRepository.PrivacyStatementListener, errorListener: NetworkRepository.ErrorListener) {
        vallelixService.acceptPrivacyStatement(networkEid, version).deliver(io, ui, {
            // The accept call's own answer is unused. Once it succeeds, the current statement is
            // fetched anew and that is what reaches listener; a failure of either request reaches
            // errorListener.
            getCurrentPrivacyStatement(networkEid, listener::onSuccess, errorListener)
        }, errorListener::onFailure)
    }

    override fun getCurrentLegalNotice(networkEid: String, listener: NetworkRepository.SuccessListener<LegalNotice>, errorListener: NetworkRepository.ErrorListener) {
        vallelixService.getCurrentLegalNotice(networkEid).deliver(io, ui, { listener.onSuccess(it ?: LegalNotice()) }, errorListener::onFailure)
    }

    override fun getCurrentPrivacyStatement(networkEid: String, listener: NetworkRepository.SuccessListener<PrivacyStatement>, errorListener: NetworkRepository.ErrorListener) {
        vallelixService.getCurrentPrivacyStatement(networkEid).deliver(io, ui, { listener.onSuccess(it ?: PrivacyStatement()) }, errorListener::onFailure)
    }
}
