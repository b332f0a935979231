package com.vallelix.usecase

import com.vallelix.model.Network
import com.vallelix.storage.IDBHandler
import javax.inject.Inject

class GetNetworkUseCase @Inject constructor(private val dbHandler: IDBHandler) {
    /** The stored network, or null when it was never loaded. */
    fun getNetwork(networkEid: String): Network? = dbHandler.getNetwork(networkEid)
}
