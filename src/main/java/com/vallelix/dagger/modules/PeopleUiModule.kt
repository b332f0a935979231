/*
 * Registers Dagger Android injectors for seven people and group activities and for eight list,
 * featured and options fragments, and adds eight view models to the class-keyed map. Search, user
 * and group lists, files, featured items, message recipients, user selection and group options
 * each get a view model. The tabbed fragments and the group, organization, recipient-list and user
 * activities get injectors only.
 */
package com.vallelix.dagger.modules

import androidx.lifecycle.ViewModel
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.OrganizationActivity
import com.vallelix.ui.activities.RecipientListActivity
import com.vallelix.ui.activities.SelectUsersActivity
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.activities.users.SearchActivity
import com.vallelix.ui.activities.users.UserListActivity
import com.vallelix.ui.fragments.FeaturedFragment
import com.vallelix.ui.fragments.FilesListFragment
import com.vallelix.ui.fragments.GroupsListFragment
import com.vallelix.ui.fragments.MessageRecipientsListFragment
import com.vallelix.ui.fragments.TabbedGroupListFragment
import com.vallelix.ui.fragments.TabbedUserListFragment
import com.vallelix.ui.fragments.options.group.GroupOptionsFragment
import com.vallelix.ui.fragments.options.group.GroupOptionsViewModel
import com.vallelix.ui.fragments.users.UserListFragment
import com.vallelix.viewmodel.featured.FeaturedViewModel
import com.vallelix.viewmodel.files.FilesListViewModel
import com.vallelix.viewmodel.groups.GroupsListViewModel
import com.vallelix.viewmodel.recipeints.MessageRecipientsListViewModel
import com.vallelix.viewmodel.search.SearchViewModel
import com.vallelix.viewmodel.selectusers.SelectUsersViewModel
import com.vallelix.viewmodel.user.UserListViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** People, groups, files and featured screens. */
@Module
abstract class PeopleUiModule {

    /**
     * Injector for the search screen, which pairs with the SearchViewModel entry keyed below.
     */
    @ContributesAndroidInjector
    abstract fun searchActivity(): SearchActivity

    @ContributesAndroidInjector
    abstract fun userListActivity(): UserListActivity

    @ContributesAndroidInjector
    abstract fun userListFragment(): UserListFragment

    /**
     * The tabbed user and group fragments get injectors but no view-model entry in this module.
     */
    @ContributesAndroidInjector
    abstract fun tabbedUserListFragment(): TabbedUserListFragment

    @ContributesAndroidInjector
    abstract fun tabbedGroupListFragment(): TabbedGroupListFragment

    @ContributesAndroidInjector
    abstract fun groupsListFragment(): GroupsListFragment

    /**
     * The files list fragment pairs with the FilesListViewModel entry below; like every fragment
     * here, its injector is a child of the app component.
     */
    @ContributesAndroidInjector
    abstract fun filesListFragment(): FilesListFragment

    /**
     * The message recipients list fragment's view model is keyed below as
     * MessageRecipientsListViewModel.
     */
    @ContributesAndroidInjector
    abstract fun messageRecipientsListFragment(): MessageRecipientsListFragment

    @ContributesAndroidInjector
    abstract fun featuredFragment(): FeaturedFragment

    @ContributesAndroidInjector
    abstract fun selectUsersActivity(): SelectUsersActivity

    @Binds
    @IntoMap
    @ViewModelKey(SearchViewModel::class)
    abstract fun searchViewModel(viewModel: SearchViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(UserListViewModel::class)
    abstract fun userListViewModel(viewModel: UserListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(GroupsListViewModel::class)
    abstract fun groupsListViewModel(viewModel: GroupsListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(FilesListViewModel::class)
    abstract fun filesListViewModel(viewModel: FilesListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(FeaturedViewModel::class)
    abstract fun featuredViewModel(viewModel: FeaturedViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(MessageRecipientsListViewModel::class)
    abstract fun messageRecipientsListViewModel(viewModel: MessageRecipientsListViewModel): ViewModel

    /**
     * The user-selection view model for SelectUsersActivity; a second SelectUsersViewModel key in
     * any other module would fail the build.
     */
    @Binds
    @IntoMap
    @ViewModelKey(SelectUsersViewModel::class)
    abstract fun selectUsersViewModel(viewModel: SelectUsersViewModel): ViewModel

    /**
     * The group, organization, recipient-list and user activities get member injectors only; this
     * module keys no view model for them.
     */
    @ContributesAndroidInjector
    abstract fun groupActivity(): GroupActivity

    @ContributesAndroidInjector
    abstract fun organizationActivity(): OrganizationActivity

    @ContributesAndroidInjector
    abstract fun recipientListActivity(): RecipientListActivity

    @ContributesAndroidInjector
    abstract fun userActivity(): UserActivity

    /**
     * The group options fragment pairs with GroupOptionsViewModel keyed below and sees only
     * app-wide bindings, because its injector hangs off the app component.
     */
    @ContributesAndroidInjector
    abstract fun groupOptionsFragment(): GroupOptionsFragment

    @Binds
    @IntoMap
    @ViewModelKey(GroupOptionsViewModel::class)
    abstract fun groupOptionsViewModel(viewModel: GroupOptionsViewModel): ViewModel
}
