/*
 * Fetches the current privacy statement for a network from the network repository and relays the
 * outcome to a listener.
 */
package com.vallelix.usecase

import com.vallelix.model.PrivacyStatement
import com.vallelix.storage.repository.network.NetworkRepository
import javax.inject.Inject

class GetPrivacyStatementUseCase @Inject constructor(private val repository: NetworkRepository) {

    fun getCurrentPrivacyStatement(networkEid: String, listener: Listener) {
        repository.getCurrentPrivacyStatement(
            networkEid,
            { statement -> listener.onSuccess(statement) },
            { listener.onFailure() }
        )
    }

    interface Listener {
        fun onSuccess(statement: PrivacyStatement)
        /**
         * Takes no argument, so failures arrive without a cause.
         */
        fun onFailure()
    }
}
