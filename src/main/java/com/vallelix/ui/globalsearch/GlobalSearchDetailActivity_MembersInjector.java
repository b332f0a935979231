/*
 * Injects a GlobalSearchDetailActivity with the same four kinds of object the search activity
 * receives: a ViewModelProvider.Factory, SharedStorageUtils, a SearchNavigationHandler and an
 * AnalyticsWrapper. Each call to injectMembers pulls one value from each stored provider and
 * writes it through one static setter per field. The setters are public, so a single field can be
 * set without a provider. The providers are kept for the life of this object and consulted again
 * on every injection.
 */
package com.vallelix.ui.globalsearch;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.usecase.kvi.AnalyticsWrapper;
import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GlobalSearchDetailActivity_MembersInjector implements MembersInjector<GlobalSearchDetailActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  private final Provider<SearchNavigationHandler> searchNavigationHandlerProvider;

  private final Provider<AnalyticsWrapper> analyticsWrapperProvider;

  public GlobalSearchDetailActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<SearchNavigationHandler> searchNavigationHandlerProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.searchNavigationHandlerProvider = searchNavigationHandlerProvider;
    this.analyticsWrapperProvider = analyticsWrapperProvider;
  }

  public static MembersInjector<GlobalSearchDetailActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<SearchNavigationHandler> searchNavigationHandlerProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider) {
    // Returns the interface type, so callers need not know this class. It does nothing beyond
    // calling the constructor.
    return new GlobalSearchDetailActivity_MembersInjector(viewModelFactoryProvider, sharedStorageUtilsProvider, searchNavigationHandlerProvider, analyticsWrapperProvider);
  }

  @Override
  public void injectMembers(GlobalSearchDetailActivity instance) {
    // The order is fixed: factory, storage, navigation handler, analytics. A throwing provider
    // leaves the fields after it untouched, while the fields before it are already written.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
    injectSearchNavigationHandler(instance, searchNavigationHandlerProvider.get());
    injectAnalyticsWrapper(instance, analyticsWrapperProvider.get());
  }

  public static void injectViewModelFactory(GlobalSearchDetailActivity instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectSharedStorageUtils(GlobalSearchDetailActivity instance,
      SharedStorageUtils sharedStorageUtils) {
    instance.sharedStorageUtils = sharedStorageUtils;
  }

  public static void injectSearchNavigationHandler(GlobalSearchDetailActivity instance,
      SearchNavigationHandler searchNavigationHandler) {
    // Assigns the handler the activity will use. The field has to be reachable from this package
    // for this line to compile.
    instance.searchNavigationHandler = searchNavigationHandler;
  }

  public static void injectAnalyticsWrapper(GlobalSearchDetailActivity instance,
      AnalyticsWrapper analyticsWrapper) {
    instance.analyticsWrapper = analyticsWrapper;
  }
}
