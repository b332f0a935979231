/*
 * Fills four fields of a GlobalSearchActivity from providers handed in once at construction: a
 * ViewModelProvider.Factory, SharedStorageUtils, a SearchNavigationHandler and an
 * AnalyticsWrapper. injectMembers asks each provider for a value in turn and passes it to the
 * matching static setter. Those setters can also be called on their own to assign a single field.
 * Nothing is cached here, so whether two injections share an object is decided by each provider.
 */
package com.vallelix.ui.globalsearch;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.usecase.kvi.AnalyticsWrapper;
import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GlobalSearchActivity_MembersInjector implements MembersInjector<GlobalSearchActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  private final Provider<SearchNavigationHandler> searchNavigationHandlerProvider;

  private final Provider<AnalyticsWrapper> analyticsWrapperProvider;

  public GlobalSearchActivity_MembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<SearchNavigationHandler> searchNavigationHandlerProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.searchNavigationHandlerProvider = searchNavigationHandlerProvider;
    this.analyticsWrapperProvider = analyticsWrapperProvider;
  }

  /**
   * Does the same as the constructor but returns the MembersInjector interface type. The four
   * providers must be given in this order, matching the constructor's parameters.
   */
  public static MembersInjector<GlobalSearchActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<SearchNavigationHandler> searchNavigationHandlerProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider) {
    return new GlobalSearchActivity_MembersInjector(viewModelFactoryProvider, sharedStorageUtilsProvider, searchNavigationHandlerProvider, analyticsWrapperProvider);
  }

  @Override
  public void injectMembers(GlobalSearchActivity instance) {
    // Providers are read one at a time in this order. If one throws, the fields set before it stay
    // set, and the later ones keep whatever they already held.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
    injectSearchNavigationHandler(instance, searchNavigationHandlerProvider.get());
    injectAnalyticsWrapper(instance, analyticsWrapperProvider.get());
  }

  public static void injectViewModelFactory(GlobalSearchActivity instance,
      ViewModelProvider.Factory viewModelFactory) {
    // Stores the argument unchecked, so a null returned by the provider ends up in the field as
    // is.
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectSharedStorageUtils(GlobalSearchActivity instance,
      SharedStorageUtils sharedStorageUtils) {
    instance.sharedStorageUtils = sharedStorageUtils;
  }

  public static void injectSearchNavigationHandler(GlobalSearchActivity instance,
      SearchNavigationHandler searchNavigationHandler) {
    instance.searchNavigationHandler = searchNavigationHandler;
  }

  public static void injectAnalyticsWrapper(GlobalSearchActivity instance,
      AnalyticsWrapper analyticsWrapper) {
    instance.analyticsWrapper = analyticsWrapper;
  }
}
