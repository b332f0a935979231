/*
 * Fills the injectable fields of a MoreMenuFragment from seven Dagger providers. The constructor
 * or create only stores the providers, and nothing is looked up until injectMembers runs.
 * injectMembers asks each provider for a value and hands it to the matching static inject method.
 * Each of those methods writes one field straight onto the fragment, so they can also be called
 * alone to set a single dependency. The fragment's fields must be visible from this package,
 * because they are assigned directly rather than through setters.
 */
package com.vallelix.ui.activities.more;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.service.NavigationService;
import com.vallelix.storage.IDBHandler;
import com.vallelix.usecase.SubmitStatusUseCase;
import com.vallelix.usecase.kvi.AnalyticsWrapper;
import com.vallelix.util.FontAwesome;
import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Its only state is the final provider fields, so one injector can be reused for any number of
 * fragments.
 */
public final class MoreMenuFragment_MembersInjector implements MembersInjector<MoreMenuFragment> {
  /**
   * Providers are stored here, not called; each is asked for a value again on every injectMembers
   * call.
   */
  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  private final Provider<ViewModelProvider.Factory> viewModelProviderFactoryProvider;

  private final Provider<IDBHandler> dbHandlerProvider;

  private final Provider<NavigationService> navigationServiceProvider;

  private final Provider<SubmitStatusUseCase> submitStatusUseCaseProvider;

  private final Provider<AnalyticsWrapper> analyticsWrapperProvider;

  private final Provider<FontAwesome> fontAwesomeProvider;

  public MoreMenuFragment_MembersInjector(
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<ViewModelProvider.Factory> viewModelProviderFactoryProvider,
      Provider<IDBHandler> dbHandlerProvider,
      Provider<NavigationService> navigationServiceProvider,
      Provider<SubmitStatusUseCase> submitStatusUseCaseProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider,
      Provider<FontAwesome> fontAwesomeProvider) {
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.viewModelProviderFactoryProvider = viewModelProviderFactoryProvider;
    this.dbHandlerProvider = dbHandlerProvider;
    this.navigationServiceProvider = navigationServiceProvider;
    this.submitStatusUseCaseProvider = submitStatusUseCaseProvider;
    this.analyticsWrapperProvider = analyticsWrapperProvider;
    this.fontAwesomeProvider = fontAwesomeProvider;
  }

  /**
   * Returns the MembersInjector interface rather than this class, so whoever holds the result sees
   * only injectMembers.
   */
  public static MembersInjector<MoreMenuFragment> create(
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<ViewModelProvider.Factory> viewModelProviderFactoryProvider,
      Provider<IDBHandler> dbHandlerProvider,
      Provider<NavigationService> navigationServiceProvider,
      Provider<SubmitStatusUseCase> submitStatusUseCaseProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider,
      Provider<FontAwesome> fontAwesomeProvider) {
    return new MoreMenuFragment_MembersInjector(sharedStorageUtilsProvider, viewModelProviderFactoryProvider, dbHandlerProvider, navigationServiceProvider, submitStatusUseCaseProvider, analyticsWrapperProvider, fontAwesomeProvider);
  }

  /**
   * Calls get once per provider for each fragment, in declaration order from shared storage to
   * font. If any get throws, the fields before it are already written and the ones after it stay
   * unset.
   */
  @Override
  public void injectMembers(MoreMenuFragment instance) {
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
    injectViewModelProviderFactory(instance, viewModelProviderFactoryProvider.get());
    injectDbHandler(instance, dbHandlerProvider.get());
    injectNavigationService(instance, navigationServiceProvider.get());
    injectSubmitStatusUseCase(instance, submitStatusUseCaseProvider.get());
    injectAnalyticsWrapper(instance, analyticsWrapperProvider.get());
    injectFontAwesome(instance, fontAwesomeProvider.get());
  }

  /**
   * Overwrites the field even if it is already set, so calling injectMembers twice replaces every
   * dependency with new provider values.
   */
  public static void injectSharedStorageUtils(MoreMenuFragment instance,
      SharedStorageUtils sharedStorageUtils) {
    instance.sharedStorageUtils = sharedStorageUtils;
  }

  public static void injectViewModelProviderFactory(MoreMenuFragment instance,
      ViewModelProvider.Factory viewModelProviderFactory) {
    instance.viewModelProviderFactory = viewModelProviderFactory;
  }

  public static void injectDbHandler(MoreMenuFragment instance, IDBHandler dbHandler) {
    instance.dbHandler = dbHandler;
  }

  public static void injectNavigationService(MoreMenuFragment instance,
      NavigationService navigationService) {
    instance.navigationService = navigationService;
  }

  public static void injectSubmitStatusUseCase(MoreMenuFragment instance,
      SubmitStatusUseCase submitStatusUseCase) {
    instance.submitStatusUseCase = submitStatusUseCase;
  }

  public static void injectAnalyticsWrapper(MoreMenuFragment instance,
      AnalyticsWrapper analyticsWrapper) {
    instance.analyticsWrapper = analyticsWrapper;
  }

  public static void injectFontAwesome(MoreMenuFragment instance, FontAwesome fontAwesome) {
    instance.fontAwesome = fontAwesome;
  }
}
