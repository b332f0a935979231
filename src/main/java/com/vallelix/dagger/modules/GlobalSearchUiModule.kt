/*
 * Registers Dagger Android injectors for the two global-search activities and for the drill-down
 * and results fragments. It also adds the drill-down and results view models to the class-keyed
 * view-model map.
 */
package com.vallelix.dagger.modules

import androidx.lifecycle.ViewModel
import com.vallelix.ui.globalsearch.GlobalSearchActivity
import com.vallelix.ui.globalsearch.GlobalSearchDetailActivity
import com.vallelix.ui.globalsearch.drilldown.GlobalSearchDrilldownFragment
import com.vallelix.ui.globalsearch.drilldown.GlobalSearchDrilldownViewModel
import com.vallelix.ui.globalsearch.results.GlobalSearchResultsFragment
import com.vallelix.ui.globalsearch.results.GlobalSearchResultsViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** Global search screens. */
@Module
abstract class GlobalSearchUiModule {

    @ContributesAndroidInjector
    abstract fun globalSearchActivity(): GlobalSearchActivity

    @ContributesAndroidInjector
    abstract fun globalSearchDetailActivity(): GlobalSearchDetailActivity

    /**
     * Fragment injectors declared here are children of the app component, not of the host
     * activity's injector, so these fragments see only app-wide bindings.
     */
    @ContributesAndroidInjector
    abstract fun globalSearchDrilldownFragment(): GlobalSearchDrilldownFragment

    @ContributesAndroidInjector
    abstract fun globalSearchResultsFragment(): GlobalSearchResultsFragment

    /**
     * Unscoped: Dagger builds a new view model on each provider call, and the ViewModelStore that
     * asks for it keeps the one it receives.
     */
    @Binds
    @IntoMap
    @ViewModelKey(GlobalSearchDrilldownViewModel::class)
    abstract fun globalSearchDrilldownViewModel(viewModel: GlobalSearchDrilldownViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(GlobalSearchResultsViewModel::class)
    abstract fun globalSearchResultsViewModel(viewModel: GlobalSearchResultsViewModel): ViewModel
}
