/*
 * Supplies the menu for a network from one of two sources, chosen by the customMenu flag in the
 * combined feature toggles. When the flag is off, observe emits a fixed list built from the
 * MenuItems enum. When it is on, every Menu database trigger reloads the list through dbHandler on
 * the IO scheduler, and a reload is only emitted when it differs from the previous list. save
 * converts domain items and writes them through the same handler.
 */
package com.vallelix.storage.repository.menu

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.IMenuModel
import com.vallelix.model.domain.LegacyFeatureMenuModel
import com.vallelix.model.domain.MenuItemModel
import com.vallelix.model.domain.toDatabaseModelList
import com.vallelix.model.domain.toDomainModelList
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.util.UiUtils

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler

@Singleton
class MenuRepository @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    private val featureToggleRepository: FeatureToggleRepository,
    @IoScheduler private val scheduler: Scheduler
) {

    fun observe(networkEid: String): Observable<List<IMenuModel>> {
        return featureToggleRepository.observeCombinedToggles()
            .map(FeatureToggleModel::customMenu)
            .distinctUntilChanged()
            .switchMap { customMenu ->
                if (!customMenu) {
                    Observable.just(hardCodedMenuItems())
                } else {
                    dbUpdateTrigger.observe(DBUpdateTriggerIndex.Menu)
                        .observeOn(scheduler)
                        .map {
                            // Runs a fresh database read for each trigger emission.
                            getMenu(networkEid)
                        }.distinctUntilChanged()
                }
            }
    }

    fun getMenu(networkEid: String): List<IMenuModel> {
        // A null result from the handler becomes an empty list.
        return dbHandler.getMenu(networkEid)?.toDomainModelList().orEmpty()
    }

    fun save(networkEid: String, menuItems: List<MenuItemModel>) = dbHandler.saveMenu(networkEid, menuItems.toDatabaseModelList())

    private fun hardCodedMenuItems() = MenuItems.values().map { LegacyFeatureMenuModel(it.uiId, it) }

    /**
     * Each entry's id is computed once, when the enum is initialised, so every hard-coded menu
     * list reuses the same ids.
     */
    enum class MenuItems(val uiId: Int) {
        FEATURED(UiUtils.generateViewId()),
        PEOPLE(UiUtils.generateViewId()),
        GROUPS(UiUtils.generateViewId()),
        ORGANIZATION(UiUtils.generateViewId()),
        EVENTS(UiUtils.generateViewId()),
        FILES(UiUtils.generateViewId())
    }
}
