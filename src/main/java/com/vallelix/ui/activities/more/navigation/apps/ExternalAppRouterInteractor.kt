/*
 * Turns open-app actions into results: on the IO scheduler, each action's app id is looked up
 * together with the stored network id, and each lookup ends as an AppLoaded or an Error result. A
 * lookup that finishes empty emits no result.
 */
package com.vallelix.ui.activities.more.navigation.apps

import com.vallelix.dagger.IoScheduler
import com.vallelix.usecase.GetAppEntryUseCase
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class ExternalAppRouterInteractor @Inject constructor(
    private val getAppEntryUseCase: GetAppEntryUseCase,
    private val sharedStorageUtils: SharedStorageUtils,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<ExternalAppRouterAction, ExternalAppRouterResult> {

    private val openAppProcessor = ObservableTransformer<ExternalAppRouterAction.NavigateToApp, ExternalAppRouterResult> { openApp ->
        val networkEid = sharedStorageUtils.networkEid!!

        // A newer action disposes any lookup still running for an older one, so only the latest
        // app request can produce a result.
        openApp.switchMapMaybe {
            getAppEntryUseCase.execute(networkEid, it.appEid)
                .map<ExternalAppRouterResult> {
                    ExternalAppRouterResult.AppLoaded(networkEid, it)
                }
                .onErrorReturn {
                    ExternalAppRouterResult.Error(it)
                }
        }
    }

    override fun actionProcessor(): ObservableTransformer<in ExternalAppRouterAction, out ExternalAppRouterResult> {
        // publish shares the upstream actions among the merged branches. Right now there is only
        // the NavigateToApp branch.
        return ObservableTransformer { it.observeOn(ioScheduler).publish {
            Observable.merge(
                listOf(it.ofType(ExternalAppRouterAction.NavigateToApp::class.java).compose(openAppProcessor))
            )
        }}
    }
}
