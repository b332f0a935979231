/*
 * Turns More-menu actions into results by sending each action type to its own Rx pipeline on the
 * IO scheduler. A Subscribe action starts two streams. One pairs the active user with the active
 * network and derives visibility flags. The other joins the stored menu with legacy app entries.
 * RefreshMenu runs the fetch-and-store use case, whose completion emits no result, and
 * OpenProfileScreen emits at most one navigation result. Failures in the menu and refresh paths
 * become Error results instead of errors downstream.
 */
package com.vallelix.ui.activities.more

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.ApiJsonResponseParsers
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Network
import com.vallelix.model.domain.LegacyMainMenuAppEntry
import com.vallelix.service.MembershipsService
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.menu.MenuRepository
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.usecase.FetchAndStoreMenuUseCase
import com.vallelix.util.combineLatestWithPair
import com.vallelix.util.combineLatestWithTriple
import com.vallelix.viewmodel.delegates.messageactions.NavigateToUser
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class MoreMenuInteractor @Inject constructor(
    val userRepository: UserRepository,
    val networkRepositoryRx: NetworkRepositoryRx,
    val dbHandler: IDBHandler,
    private val membershipsService: MembershipsService,
    val menuRepository: MenuRepository,
    val fetchAndStoreMenuUseCase: FetchAndStoreMenuUseCase,
    val toggleRepository: FeatureToggleRepository,
    @IoScheduler val ioScheduler: Scheduler,
) : Interactor<MoreMenuAction, MoreMenuResult> {

    /**
     * flatMap keeps every Subscribe's stream alive, so repeated Subscribe actions add streams
     * rather than replace earlier ones.
     */
    private val userProfileProcessor = ObservableTransformer<MoreMenuAction.Subscribe, MoreMenuResult> { actions ->
        actions.flatMap {
            // filterSome drops empty active-user values, so nothing is emitted while no user is
            // active.
            userRepository.observeActiveUser().filterSome().combineLatestWithPair(networkRepositoryRx.observeActiveNetwork())
                .map { (user, network) ->
                    MoreMenuResult.UserProfileLoaded(
                        userModel = user,
                        network = network,
                        canSeeOrganization = canSeeOrganization(network),
                        canSeeFiles = canSeeFiles(network.permissions),
                        canSeeEvents = canSeeEvents(network),
                    )
                }
        }
    }

    private val mainMenuProcessor = ObservableTransformer<MoreMenuAction.Subscribe, MoreMenuResult> { actions ->
        actions.flatMap {
            // fromCallable defers the database read until subscription and reads the network apps
            // once per Subscribe.
            val legacyMenu = Observable.fromCallable {
                ApiJsonResponseParsers.makeMainMenuAppEntries(dbHandler.getNetworkApps(it.networkEid)).map { (_, it) ->
                    LegacyMainMenuAppEntry(it.name, it.icon, it.uiId, it.appEntry)
                }
            }
            // Any failure here, including the database read, is turned into one Error result by
            // onErrorReturn.
            legacyMenu.combineLatestWithTriple(menuRepository.observe(it.networkEid), toggleRepository.observeCombinedToggles())
                .map<MoreMenuResult> { (legacy, menu, toggles) ->
                    if (toggles.customMenu) {
                        MoreMenuResult.MenuLoaded(menu)
                    } else {
                        MoreMenuResult.MenuLoaded(menu + legacy)
                    }
                }
                .onErrorReturn { MoreMenuResult.Error(it) }
        }
    }

    private val refreshMenuProcessor = ObservableTransformer<MoreMenuAction.RefreshMenu, MoreMenuResult> { actions ->
        actions.switchMap {
            // switchMap disposes an unfinished refresh when a newer RefreshMenu arrives.
            Completable.fromCallable { fetchAndStoreMenuUseCase.execute(it.networkEid) }
                .asProcessor()
        }
    }

    private val openProfileProcessor = ObservableTransformer<MoreMenuAction.OpenProfileScreen, MoreMenuResult> { actions ->
        actions.switchMapMaybe {
            // firstElement reads only the current active user. If it is empty, filterSome ends the
            // Maybe with no navigation.
            userRepository.observeActiveUser().firstElement().filterSome().map {
                MoreMenuResult.Navigation(NavigateToUser(it.eid))
            }
        }
    }

    /**
     * publish shares one upstream subscription among the four ofType branches, so each action is
     * routed once. A Subscribe feeds both of the first two branches.
     */
    override fun actionProcessor(): ObservableTransformer<in MoreMenuAction, out MoreMenuResult> = ObservableTransformer { actions ->
        actions.observeOn(ioScheduler).publish { shared ->
            Observable.merge(
                listOf(
                    shared.ofType(MoreMenuAction.Subscribe::class.java).compose(userProfileProcessor),
                    shared.ofType(MoreMenuAction.Subscribe::class.java).compose(mainMenuProcessor),
                    shared.ofType(MoreMenuAction.RefreshMenu::class.java).compose(refreshMenuProcessor),
                    shared.ofType(MoreMenuAction.OpenProfileScreen::class.java).compose(openProfileProcessor),
                )
            )
        }
    }

    internal fun canSeeEvents(network: Network): Boolean {
        return network.isEventsEnabled
    }

    /**
     * All three conditions must hold: an enterprise subscription, the access_network_groups
     * permission, and either access_all_business_units or enterprise-group membership. For
     * example, an enterprise network with only access_network_groups, for a non-member, gives
     * false.
     */
    internal fun canSeeOrganization(network: Network): Boolean = with(network.endUserMetaData.permissions) {
        val isEnterprise = network.subscriptionType == Network.Subscription.Type.ENTERPRISE
        val hasPermissionToAccessNetworkGroups = contains("access_network_groups")
        val hasPermissionToAccessAllBusinessUnits = contains("access_all_business_units")
        val isMemberOfEnterpriseGroup = membershipsService.isMemberOfEnterpriseGroup()
        return@with isEnterprise && hasPermissionToAccessNetworkGroups && (hasPermissionToAccessAllBusinessUnits || isMemberOfEnterpriseGroup)
    }

    /**
     * Returns true only when the list holds "browse_files", so an empty list gives false.
     */
    internal fun canSeeFiles(permission: List<String>): Boolean = with(permission) {
        return contains("browse_files")
    }

    /**
     * Runs the work on ioScheduler and maps a failure to an Error result, so the merged action
     * stream is not terminated.
     */
    private fun Completable.asProcessor(): Observable<MoreMenuResult> {
        return this.subscribeOn(ioScheduler).toObservable<MoreMenuResult>()
            .onErrorReturn { MoreMenuResult.Error(it) }
    }
}
