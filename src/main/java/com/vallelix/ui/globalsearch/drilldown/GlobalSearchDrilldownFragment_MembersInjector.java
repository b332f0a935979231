/*
 * Sets three fields on a GlobalSearchDrilldownFragment: SharedStorageUtils, a
 * ViewModelProvider.Factory and an AnalyticsWrapper. The providers arrive through the constructor
 * or create() and are kept. injectMembers reads each provider once and forwards the value to a
 * public static setter, which simply assigns the field. Unlike the two activity injectors, storage
 * comes first here, and no navigation handler is set.
 */
package com.vallelix.ui.globalsearch.drilldown;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.usecase.kvi.AnalyticsWrapper;
import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GlobalSearchDrilldownFragment_MembersInjector implements MembersInjector<GlobalSearchDrilldownFragment> {
  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  private final Provider<AnalyticsWrapper> analyticsWrapperProvider;

  public GlobalSearchDrilldownFragment_MembersInjector(
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider) {
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.analyticsWrapperProvider = analyticsWrapperProvider;
  }

  /**
   * Takes the providers in storage, factory, analytics order, which differs from the activity
   * injectors. A mix-up is caught by the compiler, since the three types differ.
   */
  public static MembersInjector<GlobalSearchDrilldownFragment> create(
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider) {
    return new GlobalSearchDrilldownFragment_MembersInjector(sharedStorageUtilsProvider, viewModelFactoryProvider, analyticsWrapperProvider);
  }

  @Override
  public void injectMembers(GlobalSearchDrilldownFragment instance) {
    // Each provider is asked once per call. An exception from any of them stops the remaining
    // assignments.
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectAnalyticsWrapper(instance, analyticsWrapperProvider.get());
  }

  public static void injectSharedStorageUtils(GlobalSearchDrilldownFragment instance,
      SharedStorageUtils sharedStorageUtils) {
    instance.sharedStorageUtils = sharedStorageUtils;
  }

  public static void injectViewModelFactory(GlobalSearchDrilldownFragment instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectAnalyticsWrapper(GlobalSearchDrilldownFragment instance,
      AnalyticsWrapper analyticsWrapper) {
    instance.analyticsWrapper = analyticsWrapper;
  }
}
