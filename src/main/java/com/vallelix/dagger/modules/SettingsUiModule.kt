/*
 * Registers Dagger Android injectors for six settings activities and nine settings fragments,
 * among them a dialog and the debug, about and legal pages, and adds six view models to the
 * class-keyed map. The profile, privacy, notification, group-notification and both event-reminder
 * screens get view-model entries. The settings, debug, about, legal, do-not-disturb and profile
 * fragments and the two legal-document activities have no view-model entry of their own.
 */
package com.vallelix.dagger.modules

import androidx.lifecycle.ViewModel
import com.vallelix.ui.activities.legaldocuments.LegalNoticeActivity
import com.vallelix.ui.activities.legaldocuments.PrivacyStatementActivity
import com.vallelix.ui.activities.settings.notification.NotificationSettingsActivity
import com.vallelix.ui.activities.settings.notification.NotificationSettingsViewModel
import com.vallelix.ui.activities.settings.privacy.PrivacySettingsActivity
import com.vallelix.ui.activities.settings.user.ProfileContactSettingsFragment
import com.vallelix.ui.activities.settings.user.ProfileInfoSettingsFragment
import com.vallelix.ui.activities.settings.user.ProfileSettingsActivity
import com.vallelix.ui.fragments.DebugFragment
import com.vallelix.ui.fragments.SettingsAboutFragment
import com.vallelix.ui.fragments.SettingsFragment
import com.vallelix.ui.fragments.SettingsLegalFragment
import com.vallelix.ui.fragments.settings.dnd.DndSettingsFragment
import com.vallelix.ui.fragments.settings.eventreminders.DefaultEventReminderSettingsActivity
import com.vallelix.ui.fragments.settings.eventreminders.defaulteventremindersettings.DefaultEventReminderSettingsViewModel
import com.vallelix.ui.fragments.settings.eventreminders.eventremindersettings.EventReminderSettingsDialogFragment
import com.vallelix.ui.fragments.settings.eventreminders.eventremindersettings.EventReminderSettingsViewModel
import com.vallelix.ui.fragments.settings.notification.group.GroupNotificationSettingsFragment
import com.vallelix.ui.fragments.settings.notification.group.GroupNotificationSettingsViewModel
import com.vallelix.viewmodel.privacy.PrivacySettingsViewModel
import com.vallelix.viewmodel.user.ProfileSettingsViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** Settings screens. */
@Module
abstract class SettingsUiModule {

    @ContributesAndroidInjector
    abstract fun settingsFragment(): SettingsFragment

    /**
     * The debug fragment is wired like any other screen; this module puts no build-type condition
     * on it.
     */
    @ContributesAndroidInjector
    abstract fun debugFragment(): DebugFragment

    @ContributesAndroidInjector
    abstract fun settingsLegalFragment(): SettingsLegalFragment

    @ContributesAndroidInjector
    abstract fun settingsAboutFragment(): SettingsAboutFragment

    /**
     * No do-not-disturb view model is keyed here; because the map spans the whole graph, the
     * DndViewModel entry from MainTabsUiModule is in the same factory map this fragment's screens
     * use.
     */
    @ContributesAndroidInjector
    abstract fun dndSettingsFragment(): DndSettingsFragment

    @ContributesAndroidInjector
    abstract fun groupNotificationSettingsFragment(): GroupNotificationSettingsFragment

    @ContributesAndroidInjector
    abstract fun privacySettingsActivity(): PrivacySettingsActivity

    @ContributesAndroidInjector
    abstract fun defaultEventReminderSettingsActivity(): DefaultEventReminderSettingsActivity

    /**
     * Injector for the event-reminder dialog; its view model is keyed just below, next to the one
     * for the default-reminder activity.
     */
    @ContributesAndroidInjector
    abstract fun eventReminderSettingsDialogFragment(): EventReminderSettingsDialogFragment

    @Binds
    @IntoMap
    @ViewModelKey(EventReminderSettingsViewModel::class)
    abstract fun eventReminderSettingsViewModel(viewModel: EventReminderSettingsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(DefaultEventReminderSettingsViewModel::class)
    abstract fun defaultEventReminderSettingsViewModel(viewModel: DefaultEventReminderSettingsViewModel): ViewModel

    /**
     * This is the only profile view-model entry; the profile activity and its info and contact
     * fragments each have their own injector and must each request injection.
     */
    @Binds
    @IntoMap
    @ViewModelKey(ProfileSettingsViewModel::class)
    abstract fun profileSettingsViewModel(viewModel: ProfileSettingsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(GroupNotificationSettingsViewModel::class)
    abstract fun groupNotificationSettingsViewModel(viewModel: GroupNotificationSettingsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PrivacySettingsViewModel::class)
    abstract fun privacySettingsViewModel(viewModel: PrivacySettingsViewModel): ViewModel

    /**
     * The notification settings activity pairs with the NotificationSettingsViewModel entry keyed
     * below.
     */
    @ContributesAndroidInjector
    abstract fun notificationSettingsActivity(): NotificationSettingsActivity

    @ContributesAndroidInjector
    abstract fun profileSettingsActivity(): ProfileSettingsActivity

    @ContributesAndroidInjector
    abstract fun profileInfoSettingsFragment(): ProfileInfoSettingsFragment

    /**
     * The privacy statement and legal notice activities get injectors only; no view model is keyed
     * for them.
     */
    @ContributesAndroidInjector
    abstract fun privacyStatementActivity(): PrivacyStatementActivity

    @ContributesAndroidInjector
    abstract fun legalNoticeActivity(): LegalNoticeActivity

    @Binds
    @IntoMap
    @ViewModelKey(NotificationSettingsViewModel::class)
    abstract fun notificationSettingsViewModel(viewModel: NotificationSettingsViewModel): ViewModel

    /**
     * Registered apart from the info fragment; the order of methods has no effect on the graph.
     */
    @ContributesAndroidInjector
    abstract fun profileContactSettingsFragment(): ProfileContactSettingsFragment
}
