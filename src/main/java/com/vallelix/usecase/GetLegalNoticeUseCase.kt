/*
 * Passes the current legal notice from the network repository to a Listener, dropping any error
 * detail so that onFailure takes no arguments.
 */
package com.vallelix.usecase

import com.vallelix.model.LegalNotice
import com.vallelix.storage.repository.network.NetworkRepository
import javax.inject.Inject

class GetLegalNoticeUseCase @Inject constructor(private val repository: NetworkRepository) {

    interface Listener {
        fun onSuccess(legalNotice: LegalNotice)
        fun onFailure()
    }

    fun getCurrentLegalNotice(networkEid: String, listener: Listener) {
        repository.getCurrentLegalNotice(
            networkEid,
            { legalNotice -> listener.onSuccess(legalNotice) },
            { listener.onFailure() }
        )
    }
}
