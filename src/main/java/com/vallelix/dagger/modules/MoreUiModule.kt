/*
 * Registers Dagger Android injectors for the more-menu navigation activity, the external-app
 * router and web-view fragments, the web-app activity and the events list fragment. It also adds
 * view models for the router and the events list to the class-keyed map.
 */
package com.vallelix.dagger.modules

import androidx.lifecycle.ViewModel
import com.vallelix.ui.activities.WebAppActivity
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import com.vallelix.ui.activities.more.navigation.apps.ExternalAppRouterFragment
import com.vallelix.ui.activities.more.navigation.apps.ExternalAppRouterViewModel
import com.vallelix.ui.activities.more.navigation.links.WebViewFragment
import com.vallelix.ui.fragments.EventsListFragment
import com.vallelix.viewmodel.events.EventsListViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** The more-menu navigation host and its screens. */
@Module
abstract class MoreUiModule {

    @ContributesAndroidInjector
    abstract fun moreMenuNavigationActivity(): MoreMenuNavigationActivity

    @ContributesAndroidInjector
    abstract fun externalAppRouterFragment(): ExternalAppRouterFragment

    @ContributesAndroidInjector
    abstract fun webViewFragment(): WebViewFragment

    @Binds
    @IntoMap
    @ViewModelKey(ExternalAppRouterViewModel::class)
    abstract fun externalAppRouterViewModel(viewModel: ExternalAppRouterViewModel): ViewModel

    /**
     * The web-app activity gets only a member injector here; no view model is keyed for it.
     */
    @ContributesAndroidInjector
    abstract fun webAppActivity(): WebAppActivity

    /**
     * The events list sits with the more-menu screens, while the event detail activity is
     * registered in MessageUiModule.
     */
    @ContributesAndroidInjector
    abstract fun eventsListFragment(): EventsListFragment

    @Binds
    @IntoMap
    @ViewModelKey(EventsListViewModel::class)
    abstract fun eventsListViewModel(viewModel: EventsListViewModel): ViewModel
}
