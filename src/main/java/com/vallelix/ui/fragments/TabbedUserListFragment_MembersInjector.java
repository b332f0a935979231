/*
 * Fills the two dependency fields of a TabbedUserListFragment for Dagger. The presenter and
 * view-model factory providers are stored at construction. injectMembers reads them in that order
 * and assigns each result directly to the fragment through a static inject method.
 */
package com.vallelix.ui.fragments;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.ui.activities.users.UserListContainerPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TabbedUserListFragment_MembersInjector implements MembersInjector<TabbedUserListFragment> {
  private final Provider<UserListContainerPresenter> presenterProvider;

  private final Provider<ViewModelProvider.Factory> viewModelsFactoryProvider;

  public TabbedUserListFragment_MembersInjector(
      Provider<UserListContainerPresenter> presenterProvider,
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    this.presenterProvider = presenterProvider;
    this.viewModelsFactoryProvider = viewModelsFactoryProvider;
  }

  public static MembersInjector<TabbedUserListFragment> create(
      Provider<UserListContainerPresenter> presenterProvider,
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    return new TabbedUserListFragment_MembersInjector(presenterProvider, viewModelsFactoryProvider);
  }

  /**
   * Both providers are queried on every call. If the presenter provider throws, the view-model
   * factory is never set.
   */
  @Override
  public void injectMembers(TabbedUserListFragment instance) {
    injectPresenter(instance, presenterProvider.get());
    injectViewModelsFactory(instance, viewModelsFactoryProvider.get());
  }

  /**
   * Plain assignment with no checks; the fragment's presenter field must be writable from this
   * package.
   */
  public static void injectPresenter(TabbedUserListFragment instance,
      UserListContainerPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectViewModelsFactory(TabbedUserListFragment instance,
      ViewModelProvider.Factory viewModelsFactory) {
    instance.viewModelsFactory = viewModelsFactory;
  }
}
