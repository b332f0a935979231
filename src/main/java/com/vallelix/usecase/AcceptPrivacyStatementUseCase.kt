/*
 * Accepts a privacy statement version by starting the network repository call with a listener
 * that, on success, marks the active profile user as having accepted. The version is also saved in
 * shared storage, and an empty failure lambda means failures change nothing locally.
 */
package com.vallelix.usecase

import com.vallelix.model.PrivacyStatement
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.network.NetworkRepository
import com.vallelix.util.SharedStorageUtils
import javax.inject.Inject

class AcceptPrivacyStatementUseCase @Inject constructor(
    private val networkRepository: NetworkRepository,
    private val dbHandler: IDBHandler,
    private val sharedStorageUtils: SharedStorageUtils
) {

    fun acceptPrivacyStatement(networkEid: String, privacyStatementVersion: String) {
        networkRepository.acceptPrivacyStatement(
            networkEid,
            privacyStatementVersion,
            object : NetworkRepository.PrivacyStatementListener {
                override fun onSuccess(statement: PrivacyStatement) {
                    dbHandler.activeProfileUser?.let { user ->
                        dbHandler.replaceUser(
                            user.copy(privacyStatementAccepted = true),
                            true
                        )
                    }
                }
            },
            { }
        )
        // Runs once acceptPrivacyStatement returns, without waiting for the listener, so the saved
        // version does not depend on onSuccess being called.
        sharedStorageUtils.saveLocallyAcceptedPrivacyStatementVersion(privacyStatementVersion)
    }

}
