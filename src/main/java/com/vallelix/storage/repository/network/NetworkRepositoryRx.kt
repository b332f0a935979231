/*
 * Emits the network named by the stored networkEid, reading it again from the database each time
 * the Network database trigger fires. The feature toggles of each network read are handed to
 * FeatureToggleRepository before repeated equal networks are dropped.
 */
package com.vallelix.storage.repository.network

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Network
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.util.SharedStorageUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler

@Singleton
class NetworkRepositoryRx @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    private val sharedStorageUtils: SharedStorageUtils,
    private val featureToggleRepository: FeatureToggleRepository,
    @IoScheduler private val scheduler: Scheduler
) {
    fun observeActiveNetwork(): Observable<Network> {
        return dbUpdateTrigger.observe(DBUpdateTriggerIndex.Network)
            .observeOn(scheduler)
            .switchMap {
                // switchMap drops a read still running when a newer trigger arrives. A missing
                // networkEid, or a null from the lookup, becomes None, which filterSome removes,
                // so nothing is emitted for that trigger.
                Observable.fromCallable<Optional<Network>> {
                    sharedStorageUtils.networkEid?.let { networkEid ->
                        dbHandler.getNetwork(networkEid).toOptional()
                    } ?: None
                }
            }
            .filterSome()
            .doOnNext { it.features?.let { featureToggleRepository.saveNetworkToggles(it) } }
            .distinctUntilChanged()
    }
}
