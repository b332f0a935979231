/*
 * Fills the two injectable fields of a MoreMenuNavigationActivity, a ViewModelProvider.Factory and
 * a SharedStorageUtils, from stored Dagger providers. injectMembers gets one value from each
 * provider and hands it to the matching static method, which writes the field directly. Those
 * static methods can also be used alone to set one field.
 */
package com.vallelix.ui.activities.more.navigation;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MoreMenuNavigationActivity_MembersInjector implements MembersInjector<MoreMenuNavigationActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelsFactoryProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  public MoreMenuNavigationActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    this.viewModelsFactoryProvider = viewModelsFactoryProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
  }

  public static MembersInjector<MoreMenuNavigationActivity> create(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    return new MoreMenuNavigationActivity_MembersInjector(viewModelsFactoryProvider, sharedStorageUtilsProvider);
  }

  /**
   * Sets the factory first and the storage second. If getting the storage value throws, the
   * factory field has already been written and keeps its value.
   */
  @Override
  public void injectMembers(MoreMenuNavigationActivity instance) {
    injectViewModelsFactory(instance, viewModelsFactoryProvider.get());
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
  }

  /**
   * Writes the field with no check, so a later call replaces the earlier value.
   */
  public static void injectViewModelsFactory(MoreMenuNavigationActivity instance,
      ViewModelProvider.Factory viewModelsFactory) {
    instance.viewModelsFactory = viewModelsFactory;
  }

  public static void injectSharedStorageUtils(MoreMenuNavigationActivity instance,
      SharedStorageUtils sharedStorageUtils) {
    instance.sharedStorageUtils = sharedStorageUtils;
  }
}
