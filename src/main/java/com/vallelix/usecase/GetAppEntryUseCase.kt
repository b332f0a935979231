/*
 * Resolves one application entry for a network, reading the stored copy first and calling the apps
 * service only when none is stored. The best entry and local name become an
 * ApplicationDomainModel.
 */
package com.vallelix.usecase

import com.vallelix.api.ApiJsonResponseParsers
import com.vallelix.api.AppsService
import com.vallelix.model.Application
import com.vallelix.model.domain.ApplicationDomainModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Maybe
import javax.inject.Inject

class GetAppEntryUseCase @Inject constructor(
    private val appsService: AppsService,
    private val dbHandler: IDBHandler
) {

    /**
     * No entries or no chosen best entry end the chain empty, and onErrorComplete turns any
     * failure into an empty result.
     */
    fun execute(networkEid: String, appEid: String): Maybe<ApplicationDomainModel> {
        return getAppFromCachedNetwork(networkEid, appEid)
            .switchIfEmpty(
                appsService.getApp(networkEid, appEid)
            )
            .filter { !it.entries.isNullOrEmpty() }
            .map {
                Pair(
                    it.localName ?: "",
                    ApiJsonResponseParsers.getBestAppEntry(
                        it.entries!!,
                        false
                    )
                )
            }
            .filter { it.second != null }
            .map { ApplicationDomainModel(appEid, it.second!!, it.first) }
            .onErrorComplete()
    }

    /**
     * A null row from storage completes this Maybe empty, which triggers the service fallback.
     */
    private fun getAppFromCachedNetwork(networkEid: String, appEid: String): Maybe<Application> =
        Maybe.fromCallable { dbHandler.getNetworkAppById(networkEid, appEid) }
}
