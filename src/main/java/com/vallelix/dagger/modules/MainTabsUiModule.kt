/*
 * Registers Dagger Android injectors for five main-screen fragments and puts five view models into
 * the map used by the app's view-model factory. The news-list and alerts fragments get injectors
 * but no view model from this module.
 */
package com.vallelix.dagger.modules

import androidx.lifecycle.ViewModel
import com.vallelix.ui.activities.more.MoreMenuFragment
import com.vallelix.ui.activities.more.MoreMenuViewModel
import com.vallelix.ui.activities.news.list.NewsListFragment
import com.vallelix.ui.fragments.TimelineFragment
import com.vallelix.ui.fragments.alerts.AlertsFragment
import com.vallelix.ui.fragments.settings.dnd.DndViewModel
import com.vallelix.ui.fragments.tasks.TasksFragment
import com.vallelix.viewmodel.platformannouncement.PlatformAnnouncementViewModel
import com.vallelix.viewmodel.tasks.TasksViewModel
import com.vallelix.viewmodel.timeline.TimelineViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** The tabs of the main screen and the view models they share with it. */
@Module
abstract class MainTabsUiModule {

    @ContributesAndroidInjector
    abstract fun timelineFragment(): TimelineFragment

    @ContributesAndroidInjector
    abstract fun newsListFragment(): NewsListFragment

    @ContributesAndroidInjector
    abstract fun tasksFragment(): TasksFragment

    @ContributesAndroidInjector
    abstract fun moreMenuFragment(): MoreMenuFragment

    @Binds
    @IntoMap
    @ViewModelKey(TimelineViewModel::class)
    abstract fun timelineViewModel(viewModel: TimelineViewModel): ViewModel

    /**
     * The do-not-disturb view model from the settings package is keyed here; adding the same key
     * in SettingsUiModule as well would fail the build as a duplicate map entry.
     */
    @Binds
    @IntoMap
    @ViewModelKey(DndViewModel::class)
    abstract fun dndViewModel(viewModel: DndViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PlatformAnnouncementViewModel::class)
    abstract fun platformAnnouncementViewModel(viewModel: PlatformAnnouncementViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(TasksViewModel::class)
    abstract fun tasksViewModel(viewModel: TasksViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(MoreMenuViewModel::class)
    abstract fun moreMenuViewModel(viewModel: MoreMenuViewModel): ViewModel

    /**
     * Placed after the view models; the order of methods in a module has no effect on the graph.
     */
    @ContributesAndroidInjector
    abstract fun alertsFragment(): AlertsFragment
}
