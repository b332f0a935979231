/*
 * Registers Dagger Android injectors for the lockout activity, the feature-announcements activity
 * and its new-features fragment. It also adds their three view models to the class-keyed map that
 * AppModule hands to VallelixViewModelFactory.
 */
package com.vallelix.dagger.modules

import androidx.lifecycle.ViewModel
import com.vallelix.ui.activities.activitycontrol.LockoutActivity
import com.vallelix.ui.activities.activitycontrol.LockoutViewModel
import com.vallelix.ui.activities.featureannouncements.FeatureAnnouncementsActivity
import com.vallelix.ui.activities.featureannouncements.FeatureAnnouncementsViewModel
import com.vallelix.ui.activities.featureannouncements.newfeatures.NewFeaturesFragment
import com.vallelix.ui.activities.featureannouncements.newfeatures.NewFeaturesViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** The activity-control lockout and the feature announcements. */
@Module
abstract class ActivityControlUiModule {

    @ContributesAndroidInjector
    abstract fun lockoutActivity(): LockoutActivity

    @ContributesAndroidInjector
    abstract fun featureAnnouncementsActivity(): FeatureAnnouncementsActivity

    @ContributesAndroidInjector
    abstract fun newFeaturesFragment(): NewFeaturesFragment

    @Binds
    @IntoMap
    @ViewModelKey(LockoutViewModel::class)
    abstract fun lockoutViewModel(viewModel: LockoutViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(FeatureAnnouncementsViewModel::class)
    abstract fun featureAnnouncementsViewModel(viewModel: FeatureAnnouncementsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(NewFeaturesViewModel::class)
    abstract fun newFeaturesViewModel(viewModel: NewFeaturesViewModel): ViewModel
}
